/*
 * Handles selections for several spinners, with mode choosing the behavior. Mode 0 adopts a camera
 * model, 1 a recipe, and 2 a camera after a pending switch. Mode 3 persists and refreshes, mode 4
 * stores the aspect for the current camera, and any other mode applies a white-balance preset. The
 * default branch works through CameraSessionBase fields of the same activity. Only mode 3 reacts
 * when nothing is selected.
 */
package app.camera;

import android.view.View;
import android.widget.AdapterView;

import com.mm.camera.MainActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final MainActivity activity;

    public SpinnerSelectionListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    private final void handleFlashReset(AdapterView adapterView) {
    }

    private final void handleFocusReset(AdapterView adapterView) {
    }

    private final void handleLensReset(AdapterView adapterView) {
    }

    private final void handleModeReset(AdapterView adapterView) {
    }

    private final void handleZoomReset(AdapterView adapterView) {
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The spinner's current item decides, not the position argument. Any item that is
                // not a CameraModel skips straight to the refresh calls.
                Object selectedItem3 = mainActivity.primarySpinner.getSelectedItem();
                if (selectedItem3 instanceof CameraModel) {
                    CameraModel cameraModel = (CameraModel) selectedItem3;
                    String str = cameraModel.id;
                    mainActivity.selectedCameraId = str;
                    PromptState promptState = mainActivity.pendingPrompt;
                    // A pending prompt made for a different camera id is dropped and its
                    // acceptance reset; a prompt for the same id is kept.
                    if (promptState != null && !((LocationRequest) promptState.primary).options.cameraId.equals(str)) {
                        mainActivity.pendingPrompt = null;
                        mainActivity.promptAccepted = false;
                    }
                    mainActivity.refreshCaptureState();
                    mainActivity.loadSelection(mainActivity.selectedCameraId);
                }
                // These label, list, summary, button and persist steps run even when no camera
                // model was found.
                mainActivity.updateCameraLabel();
                mainActivity.refreshRecipeList();
                mainActivity.updateSummary();
                mainActivity.updateButtons();
                mainActivity.persistSelection();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Object selectedItem4 = mainActivity2.primarySpinner.getSelectedItem();
                if (selectedItem4 instanceof ExtendedRecipe) {
                    String str2 = ((ExtendedRecipe) selectedItem4).id;
                    mainActivity2.selectedRecipeId = str2;
                    mainActivity2.loadSelection(str2);
                    // Recipe defaults are applied after the recipe's saved selection has loaded.
                    mainActivity2.applyRecipeDefaults();
                }
                mainActivity2.updateRecipeLabel();
                mainActivity2.refreshRecipeList();
                mainActivity2.updateSummary();
                mainActivity2.updateButtons();
                mainActivity2.persistSelection();
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                if (mainActivity3.cameraSelectionPending) {
                    // The flag is cleared before selectCamera, so later selection events are
                    // ignored until something sets it again.
                    mainActivity3.cameraSelectionPending = false;
                    Object selectedItem5 = mainActivity3.cameraSpinner.getSelectedItem();
                    if (selectedItem5 instanceof CameraModel) {
                        mainActivity3.selectCamera(((CameraModel) selectedItem5).id);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                mainActivity4.persistSelection();
                mainActivity4.refreshControls();
                mainActivity4.updateButtons();
                mainActivity4.refreshCaptureState();
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                // While updatingAspect is set, events are ignored, so nothing is saved or applied.
                if (!mainActivity5.updatingAspect) {
                    Object selectedItem6 = mainActivity5.aspectSpinner.getSelectedItem();
                    CameraModel currentModel = mainActivity5.currentCameraModel();
                    if ((selectedItem6 instanceof String) && currentModel != null) {
                        String str3 = (String) selectedItem6;
                        // The aspect is saved under the camera id with apply, which writes
                        // asynchronously; the overlay and layout update right away.
                        mainActivity5.getSharedPreferences("mm-camera-aspects-v1", 0).edit().putString(currentModel.id, str3).apply();
                        mainActivity5.overlay.selectAspect(str3);
                        mainActivity5.refreshPreviewLayout();
                        return;
                    }
                    return;
                }
                return;
            default:
                CameraSessionBase cameraSessionBase = this.activity;
                // Once previewReady is set, white-balance selections are ignored.
                if (!cameraSessionBase.previewReady) {
                    CameraCapabilities3 cameraCapabilities3 = cameraSessionBase.shotSettings;
                    // The position must index whiteBalanceModes; a null settings object or an
                    // out-of-range position returns without changes.
                    if (cameraCapabilities3 == null || position < 0 || position >= cameraCapabilities3.whiteBalanceModes.size()) {
                        return;
                    }
                    int index = ((NamedItem) cameraSessionBase.shotSettings.whiteBalanceModes.get(position)).index;
                    String modeName = CameraMediaUtils.awbModeName(index);
                    // Any mode name that starts with camera2: is stored as custom.
                    if (modeName.startsWith("camera2:")) {
                        modeName = "custom";
                    }
                    cameraSessionBase.defaultSettings.setSelection("whiteBalanceMode", modeName);
                    Double kelvin = CameraMediaUtils.presetKelvin(index);
                    // Presets with a known Kelvin value also set the temperature and reset the
                    // tint to 0, while other modes keep the stored numbers. The settings are then
                    // saved if a store exists, and applied.
                    if (kelvin != null) {
                        cameraSessionBase.defaultSettings.setNumber(kelvin, "whiteBalanceTemperature");
                        cameraSessionBase.defaultSettings.setNumber(0.0d, "whiteBalanceTint");
                    }
                    PrefsStore prefsStore = cameraSessionBase.prefsStore;
                    if (prefsStore != null) {
                        prefsStore.save(cameraSessionBase.defaultSettings);
                    }
                    cameraSessionBase.applySettings();
                    return;
                }
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                return;
            // Mode 3 treats an empty selection the same as a selection.
            case 3:
                MainActivity mainActivity = this.activity;
                mainActivity.persistSelection();
                mainActivity.refreshControls();
                mainActivity.updateButtons();
                mainActivity.refreshCaptureState();
                return;
            case 4:
                return;
            default:
                return;
        }
    }
}
