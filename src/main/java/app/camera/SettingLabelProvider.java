/*
 * Supplies the value label of one settings row, chosen by kind, by reading flags or preferences
 * through the scene's model and mapping them to a string. Kind 5, and any kind outside 0–7, falls
 * to the default case, which reads viewfinderRealtimeEffects. As a boolean callback it refreshes
 * the scene whatever the result, but only while the scene is attached to a window.
 */
package app.camera;

import app.activation.BooleanCallback;

public final class SettingLabelProvider implements StringSupplier, BooleanCallback {
    public final int kind;
    public final SettingsScene view;

    public SettingLabelProvider(SettingsScene scene, int kind) {
        this.kind = kind;
        this.view = scene;
    }

    @Override
    public void onResult(boolean ok) {
        SettingsScene scene = this.view;
        if (scene.isAttachedToWindow()) {
            scene.refresh();
        }
    }

    @Override
    public String get() {
        switch (this.kind) {
            case 0: {
                SettingsScene scene = this.view;
                // The same pair of resource ids is used by the default case, so both rows read the
                // same way for on and off.
                return scene.getStringById(scene.model.settingsFlags.enabled ? 2131690773 : 2131690772);
            }
            case 1: {
                SettingsScene scene = this.view;
                NavigationStackView model = scene.model;
                boolean active = model.deviceStore.isEntitlementActive();
                SettingsStore store = model.deviceStore;
                // The label depends on whether the entitlement is active, the stored plan, and the
                // stored entitlementStore string, which is null when unset.
                return scene.getStringById(MediaPublisher.entitlementLabel(active, store.loadPlan(), store.prefs.getString("entitlementStore", null)));
            }
            case 2: {
                SettingsScene scene = this.view;
                // The stored tag is normalized before it is compared with languageKeys.
                String tag = CameraMediaUtils.normalizeLanguageTag(scene.model.prefs.getString("language"));
                String name = null;
                // index 0 is skipped; the first entry is not a selectable language
                for (int i = 1; i < 38; i++) {
                    // Indexes 1 to 37 are scanned, so both arrays need at least 38 entries; with
                    // no match, the fallback string is returned.
                    if (CameraMediaUtils.languageKeys[i].equals(tag)) {
                        name = CameraMediaUtils.languageNames[i];
                        break;
                    }
                }
                return name == null ? scene.getStringById(2131690782) : name;
            }
            case 3: {
                SettingsScene scene = this.view;
                // Only the exact value "top" picks the first id; any other value, including an
                // unset one, picks the second.
                return scene.getStringById("top".equals(scene.model.prefs.getString("latestPhotoPlacement")) ? 2131690792 : 2131690793);
            }
            case 4: {
                SettingsScene scene = this.view;
                return scene.getStringById("continuous".equals(scene.model.prefs.getString("manualSliderStyle")) ? 2131690799 : 2131690802);
            }
            case 6: {
                SettingsScene scene = this.view;
                // Only the exact value "tap" selects the first label.
                return scene.getStringById("tap".equals(scene.model.prefs.getString("videoFocusMode")) ? 2131690876 : 2131690874);
            }
            case 7: {
                NavigationStackView model = this.view.model;
                model.prefs.getString("timestampFormat");
                // The timestamp label comes from the stored format index, which must be a valid
                // index into WatermarkSettingsView.DATE_FORMATS.
                return WatermarkSettingsView.DATE_FORMATS[model.prefs.timestampFormatIndex()];
            }
            default: {
                SettingsScene scene = this.view;
                return scene.getStringById(scene.model.prefs.getBoolean("viewfinderRealtimeEffects") ? 2131690773 : 2131690772);
            }
        }
    }
}
