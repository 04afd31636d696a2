package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** On/off preferences of the camera screen, by key. */
public final class PreferenceStore {
    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.preferences = context.getSharedPreferences("mm-camera-preferences-v1", Context.MODE_PRIVATE);
    }

    /** A snapshot of every stored preference. */
    public Map<String, ?> load() {
        return preferences.getAll();
    }

    public boolean isEnabled(String key) {
        return preferences.getBoolean(key, false);
    }

    /** Flips the preference and returns its new value. */
    public boolean toggle(String key) {
        boolean enabled = !isEnabled(key);
        preferences.edit().putBoolean(key, enabled).apply();
        return enabled;
    }
}
