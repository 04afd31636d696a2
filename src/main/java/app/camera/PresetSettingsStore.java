/*
 * Stores each preset's settings as strings in one SharedPreferences, under the preset id and
 * setting key joined by a dot. getValue answers null when nothing is stored.
 */
package app.camera;

import android.content.SharedPreferences;

/** Per-preset settings stored as text under "presetId.key". */
public final class PresetSettingsStore {
    public final SharedPreferences preferences;

    public PresetSettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void putValue(String presetId, String key, String value) {
        // Preset "p" with key "iso" is written under "p.iso".
        preferences.edit().putString(presetId + "." + key, value).apply();
    }

    public String getValue(String presetId, String key) {
        return preferences.getString(presetId + "." + key, null);
    }
}
