/*
 * Handles taps on quick-controls buttons, each bound to one fixed index. Kind 0 is a resolution
 * button: it records the choice on the panel and, when a listener and a camera controller exist,
 * saves the megapixel value and applies it through MainActivity. Any other kind updates the
 * panel's selection, then routes the index by the panel's mode: a white-balance preset, a
 * focal-length choice, the exposure reset or toggle, or an accessory choice. Each branch reaches
 * MainActivity through the listener's UiContract delegate, changes its settings, saves them where
 * shown and refreshes the affected views.
 */
package app.camera;

import android.view.View;

import com.mm.camera.MainActivity;

import java.util.LinkedHashMap;

import app.camera.async.AssetSource;
import Messages.ShapeFactory;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * 0 for resolution buttons; any other value for option buttons.
     */
    public final int kind;

    public final QuickControlsView panel;

    /**
     * For kind 0 this is the megapixel count; otherwise it is an index into the panel's option
     * list.
     */
    public final int value;

    public SettingsClickListener(QuickControlsView panel, int value, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        int option = this.value;
        QuickControlsView controls = this.panel;
        switch (kind) {
            case 0:
                // The panel is updated before the listener check, so it reflects the tap even when
                // nothing else is applied.
                controls.selectedResolution = option;
                controls.refreshSecondaryButtons();
                Marker resolutionListener = controls.listener;
                if (resolutionListener != null) {
                    UiContract resolutionContract = (UiContract) resolutionListener;
                    // Zero or negative values change only the panel; nothing is saved or sent to
                    // the camera.
                    if (option > 0) {
                        MainActivity mainActivity = (MainActivity) resolutionContract.delegate;
                        if (mainActivity.cameraController != null) {
                            // Stored as a float, e.g. 12 becomes 12.0, and saved before the
                            // resolution is applied and passed to the controller.
                            mainActivity.settings.setNumber((float) option, "photoResolutionMegapixels");
                            mainActivity.settingsWriter.save(mainActivity.settings);
                            mainActivity.applyPhotoResolution();
                            mainActivity.cameraController.setPhotoResolution(option);
                            mainActivity.updateResolutionLabel();
                            mainActivity.refreshQuickControls(mainActivity.overlay.contextMenuView);
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                ControlKind currentKind = controls.mode;
                ControlKind exposureKind = ControlKind.EXPOSURE;
                // In exposure mode only index 1 changes the selection, toggling between 1 and -1.
                // Tapping 1 while it is selected gives -1, nothing selected. Index 0 leaves the
                // selection unchanged.
                if (currentKind == exposureKind) {
                    if (option == 1) {
                        controls.selectedOption = controls.selectedOption == 1 ? -1 : 1;
                    }
                } else {
                    controls.selectedOption = option;
                }
                controls.refreshOptionStates();
                Marker optionListener = controls.listener;
                if (optionListener != null) {
                    ControlKind selectedKind = controls.mode;
                    String label = (String) controls.optionLabels.get(option);
                    UiContract contract = (UiContract) optionListener;
                    Float zeroTint = 0.0f;
                    // Indices 0 to 2 are presets. 0 is "automatic" with no temperature or tint; 1
                    // is "sunlight" at 5500 with tint 0; 2 is "incandescent" at 3200 with tint 0.
                    if (selectedKind == ControlKind.TEMPERATURE && option >= 0 && option <= 2) {
                        MainActivity activity = (MainActivity) contract.delegate;
                        LibraryMigration preset;
                        if (option == 0) {
                            preset = new LibraryMigration("automatic", null, null);
                        } else if (option == 1) {
                            preset = new LibraryMigration("sunlight", Float.valueOf(5500.0f), zeroTint);
                        } else {
                            if (option != 2) {
                                throw new IllegalArgumentException(ShapeFactory.concat("Unknown temperature preset ", option));
                            }
                            preset = new LibraryMigration("incandescent", Float.valueOf(3200.0f), zeroTint);
                        }
                        activity.settings.setSelection("whiteBalanceMode", (String) preset.context);
                        Float temperature = (Float) preset.store;
                        // The automatic preset carries null values, so it leaves the stored
                        // temperature and tint as they were, and the panel below reads those
                        // stored numbers back.
                        if (temperature != null) {
                            activity.settings.setNumber(temperature.floatValue(), "whiteBalanceTemperature");
                        }
                        Float tint = (Float) preset.state;
                        if (tint != null) {
                            activity.settings.setNumber(tint.floatValue(), "whiteBalanceTint");
                        }
                        PrefsStore writer = activity.settingsWriter;
                        if (writer != null) {
                            writer.save(activity.settings);
                        }
                        activity.applyWhiteBalance();
                        QuickControlsView quickControls = activity.overlay.contextMenuView;
                        quickControls.setWhiteBalance((float) activity.settings.getNumber("whiteBalanceTemperature"), (float) activity.settings.getNumber("whiteBalanceTint"));
                        quickControls.setSelectedOption(option);
                        return;
                    } else if (selectedKind == ControlKind.FOCAL_LENGTH && option >= 0 && option < ((MainActivity) contract.delegate).focalLengthOptions.size()) {
                        MainActivity activity = (MainActivity) contract.delegate;
                        ValueOption focalOption = (ValueOption) activity.focalLengthOptions.get(option);
                        if (focalOption != null && activity.cameraController != null) {
                            // Computed before the new zoom factor is stored, then passed to
                            // resolveLens.
                            boolean customZoom = activity.hasCustomZoom();
                            activity.settings.setNumber(focalOption.scale, "wireframeTargetZoomFactor");
                            float scale = focalOption.scale;
                            // The zoom is remembered per camera id for the facing in use, and only
                            // finite positive scales are stored.
                            String cameraKey = activity.frontFacing ? activity.frontCameraId : activity.backCameraId;
                            if (cameraKey != null && Float.isFinite(scale) && scale > 0.0f) {
                                activity.zoomByCamera.put(cameraKey, scale);
                            }
                            activity.setZoomFactor(focalOption.scale);
                            activity.settingsWriter.save(activity.settings);
                            activity.selectedFocalLength = focalOption;
                            activity.targetLens = activity.resolveLens(focalOption, customZoom);
                            AssetSource activeLens = activity.cameraController.assetSource;
                            // With no asset source the current lens counts as "wide".
                            String currentLens = activeLens == null ? "wide" : (String) activeLens.executor;
                            // The lens is switched only when the target differs from the current
                            // lens and the controller lists it as available. That path returns
                            // before updateZoom and refreshStatus. Otherwise the zoom is applied
                            // on the current lens.
                            if (!activity.targetLens.equals(currentLens)) {
                                CameraController session = activity.cameraController;
                                String targetLens = activity.targetLens;
                                if (targetLens != null && session.availableLenses.contains(targetLens)) {
                                    activity.cameraController.switchLens(activity.targetLens);
                                    return;
                                }
                            }
                            activity.updateZoom(activity.zoomRatio, activity.zoomRange);
                            activity.refreshStatus();
                            return;
                        }
                        return;
                    } else if (selectedKind == exposureKind) {
                        MainActivity activity = (MainActivity) contract.delegate;
                        // Option 0 resets compensation to zero, centers the slider and shows 0 on
                        // the exposure readout, as the drag's settle step (ExposureUpdateTask) does.
                        if (option == 0) {
                            activity.applyExposure(0, true);
                            activity.viewfinder.setExposureValue(activity.getCameraId(), 0f);
                            activity.overlay.contextMenuView.setProgress(0.0f);
                            activity.refreshStatus();
                        } else if (option == 1 && activity.cameraController != null) {
                            CameraController session = activity.cameraController;
                            boolean enabled;
                            // The current state is read under the controller's lock. The second
                            // locked block below compares again, so if another thread changed the
                            // flag in between, requested may already match and nothing is toggled.
                            synchronized (session) {
                                enabled = session.exposureOptionEnabled;
                            }
                            boolean requested = !enabled;
                            CameraController controller = activity.cameraController;
                            boolean rejected = false;
                            synchronized (controller) {
                                // Turning the option on needs only the conditions below. Turning
                                // it off also requires aeUnlockAllowed.
                                if (requested != controller.exposureOptionEnabled) {
                                    // Toggling is refused while busy or while a recording is set up
                                    if ((!enabled || controller.aeUnlockAllowed) && !controller.capturing
                                            && (!controller.recording || controller.recorder == null || controller.recorderSurface == null)) {
                                        controller.exposureOptionEnabled = requested;
                                        controller.applyRepeatingRequest();
                                    } else {
                                        rejected = true;
                                    }
                                }
                            }
                            // The message appears only when the toggle was refused.
                            if (rejected) {
                                activity.showMessage(activity.getText(2131689679));
                            }
                            QuickControlsView quickControls = activity.overlay.contextMenuView;
                            CameraController current = activity.cameraController;
                            int selected;
                            // The panel selection is read back from the controller after the
                            // attempt, so it shows 1 when enabled and -1 otherwise, whether or not
                            // the toggle went through.
                            synchronized (current) {
                                selected = current.exposureOptionEnabled ? 1 : -1;
                            }
                            quickControls.setSelectedOption(selected);
                        }
                    } else if (selectedKind == ControlKind.ACCESSORY) {
                        MainActivity accessoryHost = (MainActivity) contract.delegate;
                        if (accessoryHost.accessoryClearOptionShown) {
                            // With the clear option shown, index 0 clears the accessory. Only
                            // "star" and "flash_color" accessories are reset: their lens key is
                            // set to "none", the overlay text is cleared and the filter reloads.
                            // Other types change nothing.
                            if (option == 0) {
                                CameraModel currentMode = accessoryHost.currentMode();
                                if (!(currentMode == null || accessoryHost.lensSettings == null)) {
                                    String modeId = currentMode.id;
                                    String accessoryType = ((AccessoryState) accessoryHost.findAccessory(modeId).state).effect;
                                    if ("star".equals(accessoryType) || "flash_color".equals(accessoryType)) {
                                        // The whole settings map is copied, one key is changed,
                                        // and the full map is saved back.
                                        LinkedHashMap values = new LinkedHashMap(accessoryHost.lensSettings.getAllSettings());
                                        values.put(MediaExporter.lensKey(modeId), "none");
                                        accessoryHost.lensSettings.saveSettings(values);
                                        accessoryHost.overlay.setAccessoryText(null, null, false);
                                        accessoryHost.reloadFilter();
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            // The first entry is the "none" option, so shift to the accessory list index
                            option--;
                        }
                        // After the shift, e.g. tap index 3 with the clear option shown selects
                        // accessoryOptions[2]. The item's id is saved under the variant key for
                        // this mode and effect, and only when the accessory has options.
                        if (option >= 0 && option < accessoryHost.accessoryOptions.size()) {
                            FilterItem accessoryOption = (FilterItem) accessoryHost.accessoryOptions.get(option);
                            CameraModel selectedMode = accessoryHost.currentMode();
                            if (!(selectedMode == null || accessoryOption == null || accessoryHost.lensSettings == null)) {
                                String accessoryModeId = selectedMode.id;
                                AccessoryState accessoryInfo = (AccessoryState) accessoryHost.findAccessory(accessoryModeId).state;
                                if (accessoryInfo.hasOptions()) {
                                    LinkedHashMap optionValues = new LinkedHashMap(accessoryHost.lensSettings.getAllSettings());
                                    optionValues.put(MediaExporter.lensVariantKey(accessoryModeId, accessoryInfo.effect), accessoryOption.id);
                                    accessoryHost.lensSettings.saveSettings(optionValues);
                                    accessoryHost.reloadFilter();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
