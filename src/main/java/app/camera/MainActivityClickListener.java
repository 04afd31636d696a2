/*
 * Maps clicks on the main screen to one of twelve actions selected by the code fixed at
 * construction. Most of them delegate to MainActivity. The preset edits (favorite toggle, hide,
 * and unhide all) change presetPreferences in place, then refresh the list and save, in that
 * order.
 */
package app.camera;

import android.content.Intent;
import android.view.View;

import com.mm.camera.GalleryActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.MigrationActivity;

import java.util.ArrayList;


public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, MigrationActivity.class));
                return;
            case 1:
                // prepareToLeave and the event record run before the gallery activity starts. The
                // transition is overridden right after startActivity.
                activity.prepareToLeave();
                activity.cameraController.recordEvent("gallery");
                activity.startActivity(new Intent(activity, GalleryActivity.class));
                activity.overridePendingTransition(2130772017, 2130772012);
                return;
            case 2:
                activity.openQuickSettings();
                return;
            case 3:
                activity.openPresetSheet();
                return;
            case 4:
                activity.selectNextPreset();
                return;
            case 5:
                activity.selectPreviousPreset();
                return;
            case 6: {
                // Toggles the current preset in the favorites list
                CameraPreset preset = activity.currentPreset();
                if (preset != null) {
                    ArrayList favorites = activity.presetPreferences.favorites;
                    String id = preset.id;
                    // Membership is read before the list changes. The id is always removed and is
                    // re-added only if it was absent, so favorites [a, b] become [a] when toggling
                    // b and [a, b, c] when toggling c.
                    boolean contains = favorites.contains(id);
                    PresetPreferences preferences = activity.presetPreferences;
                    if (PresetPreferences.isValidId(id)) {
                        ArrayList list = preferences.favorites;
                        list.remove(id);
                        if (!contains) {
                            list.add(id);
                        }
                    }
                    // The list is refreshed and saved even when the id fails isValidId and the
                    // favorites stay unchanged.
                    activity.refreshPresetList();
                    activity.savePresetPreferences();
                }
                return;
            }
            case 7: {
                // Hides the current preset, keeping at least one visible
                CameraPreset preset = activity.currentPreset();
                // Nothing is hidden when only one preset is visible.
                if (preset != null && activity.visiblePresetCount() > 1) {
                    PresetPreferences preferences = activity.presetPreferences;
                    String id = preset.id;
                    if (PresetPreferences.isValidId(id)) {
                        preferences.hidden.add(id);
                    }
                    activity.refreshPresetList();
                    activity.savePresetPreferences();
                }
                return;
            }
            case 8:
                // Clearing hidden makes every preset visible again.
                activity.presetPreferences.hidden.clear();
                activity.refreshPresetList();
                activity.savePresetPreferences();
                return;
            case 9: {
                // The flag flips even when no preset resolves. It is persisted as "true" or
                // "false" under the preset's id only when both the preset and the settings store
                // exist.
                activity.audioRequested ^= true;
                CameraPreset preset = MainActivity.resolvePreset(activity.selectedPreset);
                if (preset != null) {
                    PresetSettingsStore settings = activity.presetSettings;
                    if (settings != null) {
                        boolean audioRequested = activity.audioRequested;
                        settings.putValue(preset.id, "requestedAudio", Boolean.toString(audioRequested));
                    }
                }
                activity.updateAudioState();
                return;
            }
            case 10: {
                CameraSessionBase base = activity;
                // A visibility other than 0 counts as hidden, so the click shows the panel.
                // Otherwise the panel is set to GONE, and the label switches to match.
                boolean show = base.detailsPanel.getVisibility() != 0;
                base.detailsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                base.detailsToggle.setText(show ? 2131689554 : 2131689553);
                return;
            }
            default: {
                // Asks the system document picker for an openable file of the package MIME type.
                // The result arrives with request code 2003.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/vnd.mmcam.package");
                activity.startActivityForResult(intent, 2003);
                return;
            }
        }
    }
}
