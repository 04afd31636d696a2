/*
 * Keeps the favorite preset ids as an ordered list and the hidden ids as an insertion-ordered set,
 * and moves both to and from SharedPreferences as comma-joined strings. load replaces the current
 * contents. save also records the selected id.
 */
package app.camera;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/** Favorite and hidden presets, in the order the user set them, and the selected preset. */
public final class PresetPreferences {
    public final ArrayList favorites = new ArrayList();
    public final LinkedHashSet hidden = new LinkedHashSet();

    /** Ids are non-empty, at most 128 characters, and hold no separator comma. */
    public static boolean isValidId(String id) {
        // The comma rule lets a valid id pass through the join in save and the split in load
        // unchanged.
        return id != null && !id.isEmpty() && id.length() <= 128 && id.indexOf(',') < 0;
    }

    public void load(SharedPreferences preferences) {
        favorites.clear();
        hidden.clear();
        split(preferences.getString("favorites", ""), favorites);
        ArrayList hiddenIds = new ArrayList();
        split(preferences.getString("hidden", ""), hiddenIds);
        // Reading into a list first keeps the stored order, and the set then drops repeats. For
        // example, "a,b,a" gives hidden {a, b}, while favorites would keep all three.
        hidden.addAll(hiddenIds);
    }

    public void save(SharedPreferences preferences, String selected) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString("favorites", String.join(",", favorites))
                .putString("hidden", String.join(",", hidden));
        CameraSessionBase.putOrRemove(editor, "selected", selected);
        editor.apply();
    }

    private static void split(String joined, ArrayList into) {
        for (String id : Arrays.asList(joined.split(","))) {
            // Pieces that fail isValidId are skipped, so an overlong or otherwise bad stored entry
            // is dropped on load instead of failing it.
            if (isValidId(id)) {
                into.add(id);
            }
        }
    }
}
