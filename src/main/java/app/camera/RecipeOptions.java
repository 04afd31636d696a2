/*
 * Stores per-recipe option values in a private SharedPreferences file. A static table lists the
 * option keys each recipe accepts. Every read and write goes through sanitizeValue, which rejects
 * keys outside that table and clamps or validates values, substituting defaults. Keys that
 * RecipeCatalog marks as supported take a separate validation path driven by the recipe's feature
 * lists. buildRecipe gathers the sanitized stored values for one recipe, then lays a process-wide
 * trial override on top under TRIAL_LOCK. It then builds a FilmFilterSettings and adds a watermark
 * from a second store.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RecipeOptions {
    /**
     * Maps each recipe id to an unmodifiable, insertion-ordered set of allowed option keys; the
     * map is unmodifiable once the static initializer finishes.
     */
    public static final Map OPTIONS_BY_RECIPE;

    /**
     * Guards trialOverlay, which setTrialOverlay replaces and buildRecipe reads, so a build never
     * sees a half-updated overlay reference.
     */
    public static final Object TRIAL_LOCK = new Object();
    public static LibraryMigration trialOverlay;

    /**
     * storedValues wraps the private options preferences; fallbackValues is built from the context
     * and only supplies the watermark in buildRecipe.
     */
    public final PrefsStore storedValues;
    public final PrefsStore fallbackValues;

    static {
        LinkedHashMap map = new LinkedHashMap();
        putOptions(map, "mm_camera_mclassic", "light_leak_percentage", "timestamp_style");
        putOptions(map, "mm_camera_grtone", "timestamp_style");
        putOptions(map, "mm_camera_ct2", "light_leak_percentage", "timestamp_style");
        putOptions(map, "mm_camera_mexposure", "light_leak_percentage", "timestamp_style");
        putOptions(map, "mm_camera_n16", "light_leak_percentage", "timestamp_style");
        putOptions(map, "mm_camera_instant_c", "frame_type", "background_type", "random_angle", "borderless");
        putOptions(map, "mm_camera_instant_mono", "frame_type", "background_type", "random_angle", "borderless", "light_leak_percentage");
        putOptions(map, "mm_camera_instant_sq", "frame_type", "background_type", "random_angle", "borderless", "light_leak_percentage");
        putOptions(map, "mm_camera_mono_classic", "frame_style", "random_angle", "borderless");
        putOptions(map, "mm_camera_m67", "frame_type", "borderless");
        putOptions(map, "mm_camera_135n", "frame_type", "pattern", "random_angle", "borderless");
        putOptions(map, "mm_camera_135wide", "pattern", "random_angle", "borderless");
        putOptions(map, "mm_camera_mslide", "frame_type", "background_type");
        putOptions(map, "mm_camera_oldfilm", "border", "grain");
        putOptions(map, "mm_camera_k88", "border", "perforation", "halation", "random_angle");
        putOptions(map, "mm_camera_k80", "border", "perforation", "random_angle");
        putOptions(map, "mm_camera_mhalf", "mode");
        putOptions(map, "mm_camera_m3d", "d3d_zoom_effect");
        putOptions(map, "mm_camera_native", "timestamp_style");
        putOptions(map, "mm_camera_uclassic", "timestamp_style");
        putOptions(map, "mm_camera_ccd_rush", "timestamp_style");
        putOptions(map, "mm_camera_c35", "timestamp_style");
        putOptions(map, "mm_camera_t3_scene", "timestamp_style");
        putOptions(map, "mm_camera_u2_pocket", "timestamp_style");
        putOptions(map, "mm_camera_ccd_12", "timestamp_style");
        putOptions(map, "mm_video_mmovie", "mode");
        putOptions(map, "mm_video_instant_story", "speed");
        putOptions(map, "mm_video_slide_story", "speed", "speed_jitter");
        putOptions(map, "mm_video_tape90", "timestamp_style");
        putOptions(map, "mm_video_dvretro", "scan_line", "timestamp_style");
        putOptions(map, "mm_video_cinem", "lock", "lock_white_balance", "lock_exposure");
        // These recipes merge their hand-listed keys with the keys RecipeCatalog enables for them,
        // hand-listed keys first; for example, mm_camera_t3_scene keeps timestamp_style and gains
        // any catalog keys after it.
        String[] supportedRecipes = {
                "mm_camera_t3_scene",
                "mm_camera_u2_pocket",
                "mm_camera_g_half",
                "mm_camera_ccd_08",
                "mm_camera_gr_pocket",
                "mm_camera_fx_color",
                "mm_camera_ccd_12"
        };
        for (String recipe : Arrays.asList(supportedRecipes)) {
            LinkedHashSet allowed = new LinkedHashSet();
            Set existing = (Set) map.get(recipe);
            if (existing != null) {
                allowed.addAll(existing);
            }
            // A recipe missing from the catalog contributes no extra keys, and an empty merged set
            // writes nothing, so a recipe with neither source gets no entry.
            RecipeFeatures definition = (RecipeFeatures) RecipeCatalog.RECIPES.get(recipe);
            allowed.addAll(definition == null ? Collections.EMPTY_SET : definition.enabledKeys);
            if (!allowed.isEmpty()) {
                map.put(recipe, Collections.unmodifiableSet(allowed));
            }
        }
        OPTIONS_BY_RECIPE = Collections.unmodifiableMap(map);
    }

    public RecipeOptions(LocalizedActivity context) {
        // The application context is preferred for both stores; the activity itself is used only
        // when getApplicationContext returns null.
        Context application = context.getApplicationContext();
        SharedPreferences prefs = (application == null ? context : application)
                .getSharedPreferences("mm-camera-recipe-options-v1", Context.MODE_PRIVATE);
        this.storedValues = new PrefsStore(prefs);
        this.fallbackValues = new PrefsStore(application != null ? application : context);
    }

    /**
     * A later call for the same recipe replaces the earlier set instead of merging with it.
     */
    public static void putOptions(LinkedHashMap map, String recipe, String ... keys) {
        map.put(recipe, Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(keys))));
    }

    /**
     * Catalog-supported keys take RecipeCatalog's default. Other keys use fixed strings with a few
     * per-recipe exceptions, such as speed "2" for mm_video_slide_story and pattern "2" for
     * mm_camera_135wide. Unknown keys default to "0".
     */
    public static String defaultValue(String recipe, String key) {
        if (RecipeCatalog.isSupported(recipe, key)) {
            return RecipeCatalog.findDefault(recipe, key);
        }
        switch (key) {
            case "timestamp_style":
                return "off";
            case "light_leak_percentage":
                return Integer.toString(FilmFilterSettings.defaultLightLeak(recipe));
            case "lock":
            case "logo":
            case "lock_white_balance":
            case "lock_exposure":
            case "borderless":
                return "off";
            case "speed":
                return "mm_video_slide_story".equals(recipe) ? "2" : "0";
            case "speed_jitter":
                return "2";
            case "pattern":
                return "mm_camera_135wide".equals(recipe) ? "2" : "0";
            case "mask_type":
                return "1";
            case "frame_spacing":
                return "1";
            case "border":
            case "random_angle":
            case "perforation":
            case "grain":
            case "halation":
                return "on";
            default:
                return "0";
        }
    }

    /**
     * Null or empty ids throw. The overlay is replaced only when the recipe and asset pair
     * differs, so repeating the same pair keeps the existing LibraryMigration and its state.
     */
    public static void setTrialOverlay(String recipe, String asset) {
        if (recipe == null || recipe.isEmpty() || asset == null || asset.isEmpty()) {
            throw new IllegalArgumentException("Trial recipe overlay identity is incomplete");
        }
        synchronized (TRIAL_LOCK) {
            if (trialOverlay == null || !trialOverlay.matchesPair(recipe, asset)) {
                trialOverlay = new LibraryMigration(recipe, asset);
            }
        }
    }

    public static String storageKey(String recipe, String key) {
        return Messages.ShapeFactory.concat(recipe, ".", key);
    }

    /**
     * Returns null when the key is not allowed for the recipe or has no rule; otherwise it returns
     * a valid value. For example, light_leak_percentage "150" becomes "100", while "abc" becomes
     * the default.
     */
    public static String sanitizeValue(String recipe, String key, String value) {
        if (!isOptionAllowed(recipe, key)) {
            return null;
        }
        if (!RecipeCatalog.isSupported(recipe, key)) {
            String defaultValue = defaultValue(recipe, key);
            switch (key) {
                case "timestamp_style":
                    // timestamp_style must be in the recipe's allowedValues set; for example,
                    // "vcr" is kept for mm_video_tape90 but becomes the default "off" for
                    // mm_camera_c35.
                    return allowedValues(recipe).contains(value) ? value : defaultValue;
                case "light_leak_percentage":
                    return clampInteger(value, 0, 100, Integer.parseInt(defaultValue));
                case "scan_line":
                    return clampInteger(value, 0, 1, Integer.parseInt(defaultValue));
                case "mode":
                    return clampInteger(value, 0, 3, Integer.parseInt(defaultValue));
                case "speed":
                    return clampInteger(value,
                            0,
                            "mm_video_slide_story".equals(recipe) ? 4 : 2,
                            Integer.parseInt(defaultValue));
                case "pattern":
                    return clampInteger(value, 0, 2, Integer.parseInt(defaultValue));
                case "mask_type":
                case "d3d_zoom_effect":
                    return clampInteger(value, 0, 1, Integer.parseInt(defaultValue));
                case "frame_spacing":
                    return clampInteger(value, -1, 3, Integer.parseInt(defaultValue));
                case "speed_jitter":
                    return clampInteger(value, 0, 4, Integer.parseInt(defaultValue));
                case "background_type":
                case "hole_type":
                    return clampInteger(value, 0, 2, Integer.parseInt(defaultValue));
                case "frame_mode":
                    return clampInteger(value, 0, 3, Integer.parseInt(defaultValue));
                case "frame_style":
                    return clampInteger(value, 0, 3, Integer.parseInt(defaultValue));
                case "border":
                case "perforation":
                case "grain":
                case "halation":
                case "lock":
                case "lock_white_balance":
                case "lock_exposure":
                case "logo":
                case "random_angle":
                case "borderless":
                    return "on".equals(value) || "off".equals(value) ? value : defaultValue;
                // Frame type ranges depend on the recipe: 0 to 15 for the three instant recipes, 0
                // to 14 for mm_camera_mslide, 0 to 4 for mm_camera_m67 and 0 to 3 for
                // mm_camera_135n.
                case "frame_type": {
                    int frameTypeMax = "mm_camera_instant_c".equals(recipe)
                            || "mm_camera_instant_mono".equals(recipe)
                            || "mm_camera_instant_sq".equals(recipe)
                            ? 15
                            : ("mm_camera_mslide".equals(recipe)
                            ? 14
                            : ("mm_camera_m67".equals(recipe)
                            ? 4
                            : ("mm_camera_135n".equals(recipe)
                            ? 3
                            : -1)));
                    // Other recipes have no frame type range.
                    if (frameTypeMax < 0) {
                        return null;
                    }
                    return clampInteger(value, 0, frameTypeMax, Integer.parseInt(defaultValue));
                }
                default:
                    return null;
            }
        }
        // A catalog-supported key must also be enabled in the recipe's features. A null value
        // becomes empty text, which matches no option and so yields the fallback.
        RecipeFeatures features = (RecipeFeatures) RecipeCatalog.RECIPES.get(recipe);
        if (features == null || !features.enabledKeys.contains(key)) {
            return null;
        }
        String fallback = RecipeCatalog.findDefault(recipe, key);
        String text = value == null ? "" : value.trim();
        switch (key) {
            case "recipe132_date_enabled":
            case "recipe132_ccd_noise_enabled":
                return "on".equals(text) || "off".equals(text) ? text : fallback;
            case "recipe132_date_format":
                // Case is normalized before lookup: date formats are uppercased, and border,
                // workflow and strength values are lowercased, so mixed-case input still matches.
                text = text.toUpperCase(Locale.ROOT);
                return features.dateOptions.contains(text) ? text : fallback;
            case "recipe132_date_year":
                // The year is clamped between 1980 and the current calendar year, and unparsable
                // text becomes the current year; for example, "1975" gives "1980".
                return clampInteger(text,
                        1980,
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.YEAR));
            case "recipe132_border":
                text = text.toLowerCase(Locale.ROOT);
                return features.borderOptions.contains(text) ? text : fallback;
            case "recipe132_capture_workflow":
                text = text.toLowerCase(Locale.ROOT);
                return features.captureOptions.contains(text) ? text : fallback;
            case "recipe132_black_mist_grade":
                text = text.toLowerCase(Locale.ROOT);
                return RecipeCatalog.STRENGTH_OPTIONS.contains(text) ? text : fallback;
            default:
                return null;
        }
    }

    /**
     * A successful parse overwrites fallback, and either way the result is clamped. For example,
     * ("7", 0, 3, 1) gives "3", while ("x", 0, 3, 1) and a null value both give "1", because
     * parseInt throws NumberFormatException.
     */
    private static String clampInteger(String value, int min, int max, int fallback) {
        try {
            fallback = Integer.parseInt(value);
        } catch (RuntimeException ignored) {
        }
        return Integer.toString(Math.max(min, Math.min(max, fallback)));
    }

    public static boolean isOptionAllowed(String recipe, String key) {
        Set allowed = (Set) OPTIONS_BY_RECIPE.get(recipe);
        return allowed != null && allowed.contains(key);
    }

    /**
     * Three recipes get a two-value set and other recipes with timestamp_style share five styles;
     * a recipe without that key gets an empty set, so sanitizeValue would fall back to its
     * default.
     */
    public static Set allowedValues(String recipe) {
        if ("mm_camera_c35".equals(recipe)) {
            String[] values = {"off", "cpm35"};
            return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(values)));
        }
        if ("mm_video_tape90".equals(recipe)) {
            String[] values = {"off", "vcr"};
            return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(values)));
        }
        if ("mm_video_dvretro".equals(recipe)) {
            String[] values = {"off", "dcr"};
            return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(values)));
        }
        if (isOptionAllowed(recipe, "timestamp_style")) {
            String[] values = {"off", "ccd", "digital", "lcd", "vcr"};
            return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(values)));
        }
        return Collections.EMPTY_SET;
    }

    public final FilmFilterSettings buildRecipe(String recipe, String asset) {
        AbstractMap values = new LinkedHashMap();
        // Stored values are loaded once per build. A key missing from storage is filled from the
        // catalog only when the catalog supports it; other missing keys are left out rather than
        // given defaults.
        LinkedHashMap stored = this.loadStoredValues();
        Set allowed = (Set) OPTIONS_BY_RECIPE.get(recipe);
        for (Object option : (allowed == null ? Collections.EMPTY_SET : allowed)) {
            String key = (String) option;
            String value = (String) stored.get(RecipeOptions.storageKey(recipe, key));
            if (value == null && RecipeCatalog.isSupported(recipe, key)) {
                value = RecipeCatalog.findDefault(recipe, key);
            }
            if (value != null) {
                value = RecipeOptions.sanitizeValue(recipe, key, value);
                if (value != null) {
                    values.put(key, value);
                }
            }
        }
        // Trial overlay values are put after the stored ones, so they win for any key both
        // contain, and apply only when both recipe and asset match.
        synchronized (TRIAL_LOCK) {
            if (trialOverlay != null && trialOverlay.matchesPair(recipe, asset)) {
                values.putAll((LinkedHashMap) trialOverlay.state);
            }
        }
        FilmFilterSettings definition = FilmFilterSettings.create(recipe, values);
        if (this.fallbackValues == null) {
            return definition;
        }
        return definition.withWatermark(this.fallbackValues.load());
    }

    /**
     * Unlike buildRecipe, an unset or invalid stored value here falls back to defaultValue rather
     * than being omitted.
     */
    public final String getOptionValue(String recipe, String key) {
        if (!RecipeOptions.isOptionAllowed(recipe, key)) {
            return null;
        }
        String value = (String) this.loadStoredValues().get(RecipeOptions.storageKey(recipe, key));
        if ((value = RecipeOptions.sanitizeValue(recipe, key, value)) == null) {
            value = RecipeOptions.defaultValue(recipe, key);
        }
        return value;
    }

    /**
     * The value is sanitized before storing, and false is returned when the key is not allowed.
     * Each write also stamps schemaVersion 1 and persists asynchronously through apply.
     */
    public final boolean setOptionValue(String recipe, String key, String value) {
        value = RecipeOptions.sanitizeValue(recipe, key, value);
        if (value == null) {
            return false;
        }
        String storageKey = RecipeOptions.storageKey(recipe, key);
        this.storedValues.prefs.edit().putInt("schemaVersion", 1).putString(storageKey, value).apply();
        return true;
    }

    /**
     * Copies the string-valued preference entries other than schemaVersion into a fresh map, so
     * callers can change the result without touching the preferences.
     */
    public final LinkedHashMap loadStoredValues() {
        PrefsStore s = this.storedValues;
        s.getClass();
        LinkedHashMap out = new LinkedHashMap();
        for (Map.Entry<String, ?> e : s.prefs.getAll().entrySet()) {
            if (!"schemaVersion".equals(e.getKey()) && e.getValue() instanceof String) {
                out.put(e.getKey(), (String) e.getValue());
            }
        }
        return out;
    }
}
