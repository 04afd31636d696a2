/*
 * Runs one of the camera overlay's tap, long-press and toggle actions, chosen by kind, against the
 * overlay view and its toolbar controller. Most kinds first check that the overlay is enabled and,
 * where they use it, that a controller exists, so the action does nothing otherwise. The small
 * kinds redraw, toggle panels, show fixed messages or hand off to the controller or its main
 * activity. Kind 8 runs a full long-press capture. Any kind above 24, or a negative one, opens the
 * camera picker for the current camera and recipe.
 */
package core;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import app.camera.CameraModel;
import app.camera.CameraOption;
import app.camera.CameraOverlayView;
import app.camera.CameraPhotoUtils;
import app.camera.CameraSettings;
import app.camera.ControlKind;
import app.camera.EffectSet;
import app.camera.ExtendedRecipe;
import app.camera.LocationRequest;
import app.camera.LocationSnapshot;
import app.camera.SettingsSnapshot;
import app.camera.ToolbarActions;
import app.camera.ToolbarShortcut;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.GalleryActivity;
import com.mm.camera.MainActivity;

public final class PreviewOverlayAction implements Runnable {
    public final int kind;

    public final CameraOverlayView preview;

    public PreviewOverlayAction(CameraOverlayView overlay, int i) {
        kind = i;
        preview = overlay;
    }

    @Override
    public final void run() {
        // Never reassigned, so it stays false; kind 22 uses it as the hide value.
        boolean z = false;
        // Shared by kind 8 and the default branch; it stays null when the exposure spinner is
        // absent, which makes the instanceof tests fail.
        Object selectedRecipe = null;
        switch (kind) {
        case 0:
            // Redraws only when the overlay has flagged a pending invalidate; otherwise the run
            // does nothing.
            if (preview.invalidatePending)
                preview.invalidate();
            return;

        case 1:
            if (preview.enabled && preview.controller != null) {
                ToolbarActions actions = preview.controller;
                MainActivity activity = actions.activity;
                // Shows a fixed text resource through the activity; kind 3 does the same with a
                // different resource.
                activity.showMessage(activity.getText(2131690906));
            }
            return;

        case 2:
            // Flips the quick panel's open state, but only while the overlay is expanded.
            if (preview.enabled && preview.expanded)
                preview.setQuickPanelOpen(!preview.quickPanelOpen);
            return;

        case 3:
            if (preview.enabled && preview.controller != null) {
                ToolbarActions actions = preview.controller;
                MainActivity activity = actions.activity;
                activity.showMessage(activity.getText(2131690909));
            }
            return;

        case 4:
            if (preview.enabled && preview.controller != null)
                preview.controller.openImageStudio();
            return;

        case 5:
            if (preview.enabled && preview.controller != null) {
                // The flip button: the overlay switches the camera as a touch on its drawn place does.
                preview.performButtonAction(16, preview.controller);
            }
            return;

        case 6:
            if (preview.enabled && preview.controller != null)
                preview.controller.activity.showPanel(ControlKind.QUICK);
            return;

        case 7:
            if (preview.enabled && preview.buttons.enabled) {
                CameraOverlayView overlay = preview;
                boolean wasFlipped = preview.flipped;
                boolean newState = false;
                // Expands the creator HUD when the overlay is not flipped and collapses it when it
                // is; kind 9 also passes true as the second argument.
                if (!wasFlipped)
                    newState = true;
                overlay.setCreatorHudExpanded(newState, true);
            }
            return;

        case 8:
            // Long press on the shutter starts a capture
            if (preview.mirrored) {
                // Three conditions gate the capture: the ring is dimmed, focus is not locked, and
                // at least 300 ms have passed since lastStepTime. For example, lastStepTime 1000
                // with uptime 1250 gives 250 ms, so nothing happens; at uptime 1300 the press goes
                // ahead.
                boolean dimmed = preview.ringDimmed;
                boolean locked = preview.focusLocked;
                long elapsed = SystemClock.uptimeMillis() - preview.lastStepTime;
                if (dimmed && !locked && elapsed >= 300L) {
                    // The exposure lock is set and the button's pressed look is cleared before any
                    // capture checks, so the lock holds even if the capture is refused below.
                    preview.exposureLocked = true;
                    preview.aeLockButton.setPressed(false);
                    preview.invalidate();
                    if (preview.mirrored && preview.controller != null) {
                        MainActivity activity = preview.controller.activity;
                        // Capture needs dual-shot mode, an activity that is not finishing, no
                        // pending request or dialog, a camera controller and an enabled capture
                        // button; if any of these fails, nothing further happens.
                        if (activity.isDualShot && !activity.finishing && activity.pendingRequest == null && activity.pendingDialog == null && activity.cameraController != null) {
                            View view = activity.captureButton;
                            if (view != null && view.isEnabled()) {
                                EffectSet gate = preview.cameraState;
                                // The long-press shortcut must be enabled and the state must be on
                                // layer 1; otherwise the user gets a message instead of a capture.
                                if (gate.isEnabled(ToolbarShortcut.LONG_PRESS_CAPTURE) && gate.layerIndex == 1) {
                                    Object selectedCamera;
                                    if (activity.modeSpinner == null)
                                        selectedCamera = null;
                                    else
                                        selectedCamera = activity.modeSpinner.getSelectedItem();
                                    if (activity.exposureSpinner != null)
                                        selectedRecipe = activity.exposureSpinner.getSelectedItem();
                                    // Both spinner selections must have the expected types. A
                                    // missing spinner yields null here and shows the same message
                                    // as missing settings.
                                    if (selectedCamera instanceof ExtendedRecipe && selectedRecipe instanceof CameraOption) {
                                        CameraSettings settings = activity.getCameraSettings();
                                        if (settings == null) {
                                            activity.showMessage(activity.getText(2131689557));
                                        } else {
                                            SettingsSnapshot snapshot = activity.buildSnapshot(settings);
                                            ExtendedRecipe camera = (ExtendedRecipe) selectedCamera;
                                            CameraOption option = (CameraOption) selectedRecipe;
                                            LocationSnapshot location = activity.getOptions();
                                            // If the controller is gone or not ready, the camera
                                            // is released and the capture state is reset instead
                                            // of shooting.
                                            if (activity.cameraController != null && activity.cameraController.isReady()) {
                                                // The button is disabled and pendingRequest is set
                                                // before the capture starts, so the checks above
                                                // reject another long press while this request stays
                                                // pending.
                                                activity.captureButton.setEnabled(false);
                                                activity.statusView.setText("");
                                                // The masked nanoTime keeps only its low 32 bits, as
                                                // a non-negative long. The wall clock is passed in
                                                // seconds as a double, so 1500 ms becomes 1.5. The
                                                // later raw flag also requires supportsZsl.
                                                activity.pendingRequest = new LocationRequest(camera, option, activity.cameraController.getStateHolder(), activity.getSessionId(), System.nanoTime() & 0xffffffffL, (double) System.currentTimeMillis() / 1000D, activity.prefs, activity.assistSettings, CameraPhotoUtils.getCaptureStyleMode(activity.assistSettings, activity.shotSettings != null && activity.shotSettings.supportsRawCapture), location, activity.formatSettings(location), activity.cameraController.supportsRaw, activity.cameraController.supportsRaw && activity.cameraController.supportsZsl, false, null, activity.loadProfile(camera.cameraId), activity.recipeOptions.buildRecipe(camera.cameraId, option.recipeId), activity.isTrialOnly(camera.cameraId), false, snapshot, activity.resolveBorder(snapshot.cameraZoomFactor, snapshot.outputCropFactor));
                                                activity.startCapture(activity.pendingRequest);
                                                activity.showCaptureStarted(activity.pendingRequest);
                                                // Haptic feedback plays only when the shutterHaptics
                                                // preference is on.
                                                if (activity.prefs.getBoolean("shutterHaptics"))
                                                    activity.shutterButton.performHapticFeedback(6);
                                                activity.resetCaptureState();
                                                // The capture uses the timeout and policy stored in
                                                // the request just built.
                                                activity.cameraController.capture(settings, activity.cameraMode, activity.pendingRequest.timeoutMs, activity.pendingRequest.policy, false, null);
                                            } else {
                                                activity.releaseCamera();
                                                activity.resetCaptureState();
                                            }
                                        }
                                    } else {
                                        activity.showMessage(activity.getText(2131689557));
                                    }
                                } else {
                                    activity.showMessage(activity.getText(2131690907));
                                }
                            }
                        }
                    }
                }
            }
            return;

        case 9:
            // Acts only while the overlay is flipped: it collapses the creator HUD and tells the
            // activity its settings were dismissed.
            if (preview.flipped && preview.enabled && preview.controller != null) {
                preview.setCreatorHudExpanded(false, true);
                preview.controller.activity.onSettingsDismissed(null);
            }
            return;

        case 10:
            // Kinds 10, 11, 21 and 23 also require the overlay not to be expanded.
            if (preview.enabled && !preview.expanded && preview.controller != null)
                preview.controller.activity.showPanel(ControlKind.OUTPUT);
            return;

        case 11:
            if (preview.enabled && !preview.expanded && preview.controller != null)
                preview.controller.showSelectionHint();
            return;

        case 12:
            if (preview.enabled && preview.controller != null) {
                // A null label opens the matching panel, a non-empty label goes to the controller,
                // and an empty label does nothing; kinds 13 and 14 follow the same rule with
                // labels 1 and 2.
                String s = preview.getLabel(0);
                if (s == null)
                    preview.controller.activity.showPanel(ControlKind.TEMPERATURE);
                else
                if (!s.isEmpty())
                    preview.controller.onSettingSelected(s);
            }
            return;

        case 13:
            if (preview.enabled && preview.controller != null) {
                String s = preview.getLabel(1);
                if (s == null)
                    preview.controller.activity.showPanel(ControlKind.FOCAL_LENGTH);
                else
                if (!s.isEmpty())
                    preview.controller.onSettingSelected(s);
            }
            return;

        case 14:
            if (preview.enabled && preview.controller != null) {
                String s = preview.getLabel(2);
                if (s == null)
                    preview.controller.activity.showPanel(ControlKind.EXPOSURE);
                else
                if (!s.isEmpty())
                    preview.controller.onSettingSelected(s);
            }
            return;

        case 15:
            if (preview.enabled && preview.accessoryVisible && preview.controller != null)
                preview.controller.openAccessoryMenu();
            return;

        case 16:
            if (preview.enabled && preview.showFocusButton && preview.controller != null)
                preview.controller.toggleMirrorFrontCamera();
            return;

        case 17:
            // Needs the third control plus either a pending or an available gallery.
            if (preview.enabled && preview.hasThirdControl && (preview.galleryPending || preview.galleryAvailable) && preview.controller != null)
                preview.controller.onNegativeModeTapped();
            return;

        case 18:
            // Unlike most kinds, this one skips the enabled check, so a dimmed ring alone allows
            // the shutter press.
            if (preview.ringDimmed && preview.controller != null)
                preview.controller.onShutterPressed();
            return;

        case 19:
            if (preview.enabled && preview.controller != null) {
                MainActivity activity = preview.controller.activity;
                // Burst capture is stopped and the event is recorded before the gallery opens with
                // its own enter and exit transitions.
                activity.stopBurstCapture();
                activity.cameraController.recordEvent("gallery");
                activity.startActivity(new Intent(activity, GalleryActivity.class));
                activity.overridePendingTransition(2130772017, 2130772012);
            }
            return;

        case 20:
            if (preview.enabled && preview.controller != null)
                preview.controller.activity.openModeSelector();
            return;

        case 21:
            if (preview.enabled && preview.controller != null && !preview.expanded)
                preview.controller.startDocumentImport();
            return;

        case 22:
            if (preview.enabled && preview.doubleExposureAllowed && preview.controller != null) {
                CameraOverlayView overlay = preview;
                boolean visible;
                // A visibility of 0 is View.VISIBLE, so this toggles the bar: a hidden or gone
                // bottom row gives true, and a visible one gives false.
                if (preview.bottomRow.getVisibility() != 0)
                    visible = true;
                else
                    visible = z;
                overlay.setDoubleExposureBarVisible(visible);
            }
            return;

        case 23:
            if (preview.enabled && preview.controller != null && !preview.expanded)
                preview.controller.toggleTimerDelay();
            return;

        case 24:
            if (preview.enabled && preview.controller != null)
                preview.controller.cycleGridMode();
            return;

        default:
            if (preview.enabled && preview.controller != null) {
                MainActivity activity = preview.controller.activity;
                // Refused while the activity is finishing or while a capture request or dialog is
                // pending.
                if (!activity.finishing && activity.pendingRequest == null && activity.pendingDialog == null) {
                    activity.stopBurstCapture();
                    activity.cameraController.recordEvent("camera_settings");
                    Object selectedCamera;
                    String cameraId;
                    String recipeId;
                    if (activity.modeSpinner == null)
                        selectedCamera = null;
                    else
                        selectedCamera = activity.modeSpinner.getSelectedItem();
                    if (activity.exposureSpinner != null)
                        selectedRecipe = activity.exposureSpinner.getSelectedItem();
                    // Each ID falls back in order: the spinner's selection if it has the right
                    // type, then the dual-shot ID in dual-shot mode, then the default ID.
                    if (selectedCamera instanceof CameraModel)
                        cameraId = ((CameraModel) selectedCamera).cameraId;
                    else
                    if (activity.isDualShot)
                        cameraId = activity.dualCameraId;
                    else
                        cameraId = activity.defaultCameraId;
                    if (selectedRecipe instanceof CameraOption)
                        recipeId = ((CameraOption) selectedRecipe).recipeId;
                    else
                    if (activity.isDualShot)
                        recipeId = activity.dualRecipeId;
                    else
                        recipeId = activity.defaultRecipeId;
                    int i = CameraPickerActivity.REQUEST_CODE;
                    // The result returns to the activity under request code 2006, with the
                    // PRESENT_CAMERA_SETTINGS extra set to true.
                    activity.startActivityForResult((new Intent(activity, CameraPickerActivity.class)).putExtra("com.mm.camera.extra.PICKER_CAMERA_ID", cameraId).putExtra("com.mm.camera.extra.PICKER_RECIPE_ID", recipeId).putExtra("com.mm.camera.extra.PRESENT_CAMERA_SETTINGS", true), 2006);
                }
            }
            return;
        }
    }
}
