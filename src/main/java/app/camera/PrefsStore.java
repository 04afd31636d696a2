package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's settings file. load() gives the defaults of LibraryMigration with every stored value
 * laid over them; save() writes all three maps (flags, selections, numbers) back.
 */
public final class PrefsStore {
    public static final String FILE_NAME = "mm-camera-settings-v1";

    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        Context app = context.getApplicationContext();
        this.prefs = (app != null ? app : context).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public LibraryMigration load() {
        LibraryMigration settings = new LibraryMigration(0);
        getSelection(settings);
        return settings;
    }

    /**
     * Lays the stored values over the given settings. A stored value of the wrong type, or one
     * that the settings reject, leaves that setting as it was.
     */
    public void getSelection(LibraryMigration settings) {
        Map<String, ?> stored = prefs.getAll();
        for (Object key : ((Map) settings.context).keySet().toArray()) {
            Object value = stored.get(key);
            if (value instanceof Boolean) settings.setFlag((String) key, (Boolean) value);
        }
        for (Object key : ((Map) settings.store).keySet().toArray()) {
            Object value = stored.get(key);
            if (value instanceof String) {
                try {
                    settings.setSelection((String) key, (String) value);
                } catch (IllegalArgumentException e) {
                    // a blank stored value keeps the current one
                }
            }
        }
        for (Object key : ((Map) settings.state).keySet().toArray()) {
            Object value = stored.get(key);
            try {
                if (value instanceof String) settings.setNumber(Double.parseDouble((String) value), (String) key);
                else if (value instanceof Number) settings.setNumber(((Number) value).doubleValue(), (String) key);
            } catch (IllegalArgumentException e) {
                // an unreadable or non-finite stored number keeps the current one
            }
        }
    }

    public void save(LibraryMigration settings) {
        SharedPreferences.Editor editor = prefs.edit().putInt("schemaVersion", 1);
        for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) settings.context).entrySet()) {
            editor.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) settings.store).entrySet()) {
            editor.putString((String) entry.getKey(), (String) entry.getValue());
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) settings.state).entrySet()) {
            editor.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }

    public void saveStrings(Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit().putInt("schemaVersion", 1);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
