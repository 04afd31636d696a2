/*
 * Describes per-camera recipe options from two sources: a fixed static table of RecipeFeatures
 * keyed by camera identifier, and per-instance RecipeDefaults parsed from a camera settings JSON
 * stream. The static helpers answer, for a camera and a recipe132 setting key, whether the key is
 * enabled, what its default value is and which options it offers. Each of them returns null, false
 * or an empty list when the camera is unknown or the key is not enabled for it.
 */
package app.camera;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecipeCatalog {
    /** The options a camera starts with when camera_settings.json names none. */
    public static final RecipeDefaults DEFAULTS = new RecipeDefaults("none", "a", 0, true);
    /**
     * Seven steps from off to 1, offered for the black mist grade setting on any camera that
     * enables it.
     */
    public static final List STRENGTH_OPTIONS = Collections.unmodifiableList(Arrays.asList("off", "1/32", "1/16", "1/8", "1/4", "1/2", "1"));
    public static final Map RECIPES;

    static {
        // A LinkedHashMap keeps the listed camera order when RECIPES is iterated.
        Map map = new LinkedHashMap<>();
        map.put("mm_camera_t3_scene", new RecipeFeatures("mm_camera_t3_scene", Arrays.asList("none", "t3_a", "t3_c"), Collections.singletonList("single_shot"), false, false));
        map.put("mm_camera_u2_pocket", new RecipeFeatures("mm_camera_u2_pocket", Collections.singletonList("none"), Collections.singletonList("single_shot"), false, false));
        map.put("mm_camera_g_half", new RecipeFeatures("mm_camera_g_half", Arrays.asList("none", "ghalf_w", "ghalf_b"), Arrays.asList("single_shot", "ghalf_dual_shot_collage"), false, false));
        map.put("mm_camera_ccd_08", new RecipeFeatures("mm_camera_ccd_08", Collections.singletonList("none"), Collections.singletonList("single_shot"), false, true));
        map.put("mm_camera_gr_pocket", new RecipeFeatures("mm_camera_gr_pocket", Collections.singletonList("none"), Collections.singletonList("single_shot"), true, false));
        map.put("mm_camera_fx_color", new RecipeFeatures("mm_camera_fx_color", Collections.singletonList("none"), Collections.singletonList("single_shot"), true, false));
        map.put("mm_camera_ccd_12", new RecipeFeatures("mm_camera_ccd_12", Collections.singletonList("none"), Collections.singletonList("single_shot"), true, false));
        RECIPES = Collections.unmodifiableMap(map);
    }

    /** Camera identifier to RecipeDefaults, in the order of camera_settings.json. */
    public final Map recipes;

    /**
     * The caller's map is copied into a new LinkedHashMap before wrapping, so later changes to it
     * do not show here and its iteration order is kept.
     */
    public RecipeCatalog(Map recipes) {
        this.recipes = Collections.unmodifiableMap(new LinkedHashMap(recipes));
    }

    /**
     * Reads camera_settings.json. Entries that are not objects or lack a non-blank identifier are
     * skipped; a missing option takes its value from DEFAULTS. A repeated identifier replaces the
     * earlier defaults but keeps the first position.
     */
    public static RecipeCatalog parse(InputStreamReader reader) {
        I1.t_2 root = w0.a_2.p(reader).h();
        Map map = new LinkedHashMap<>();
        I1.p_2 cameras = root.r("cameras");
        if (cameras != null) {
            for (Object item : cameras.a) {
                if (!(item instanceof I1.t_2)) {
                    continue;
                }
                I1.t_2 camera = (I1.t_2) item;
                String identifier = readString(camera, "identifier", null);
                // An identifier of only whitespace counts as blank, but a non-blank one is stored
                // untrimmed, so " a" and "a" become different keys.
                if (identifier == null || identifier.trim().isEmpty()) {
                    continue;
                }
                I1.q_2 grade = camera.q("blackMistGrade");
                I1.q_2 noise = camera.q("ccdNoiseControl");
                map.put(identifier, new RecipeDefaults(
                        readString(camera, "border", DEFAULTS.border),
                        readString(camera, "dateFormat", DEFAULTS.dateFormat),
                        grade == null || grade instanceof I1.s_2 ? DEFAULTS.blackMistGrade : grade.f(),
                        noise == null || noise instanceof I1.s_2 ? DEFAULTS.ccdNoiseControl : noise.c()));
            }
        }
        return new RecipeCatalog(map);
    }

    private static String readString(I1.t_2 object, String key, String fallback) {
        I1.q_2 value = object.q(key);
        return value == null || value instanceof I1.s_2 ? fallback : value.k();
    }

    /**
     * Gives the default string for a setting key only when the camera's features enable it; e.g.
     * mm_camera_g_half with recipe132_capture_workflow gives ghalf_dual_shot_collage, any other
     * enabled camera gives single_shot. recipe132_date_year is computed from the current calendar
     * year at call time, and enabled keys without a case here yield null.
     */
    public static String findDefault(String str, String key) {
        RecipeFeatures features = (RecipeFeatures) RECIPES.get(str);
        if (features == null || !features.enabledKeys.contains(key)) {
            return null;
        }
        switch (key) {
            case "recipe132_ccd_noise_enabled":
                return "on";
            case "recipe132_capture_workflow":
                return "mm_camera_g_half".equals(str) ? "ghalf_dual_shot_collage" : "single_shot";
            case "recipe132_black_mist_grade":
            case "recipe132_date_enabled":
                return "off";
            case "recipe132_border":
                return "none";
            case "recipe132_date_year":
                return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
            default:
                return null;
        }
    }

    /**
     * An unknown camera uses an empty set, so the answer is false rather than an exception.
     */
    public static boolean isSupported(String str, String key) {
        RecipeFeatures features = (RecipeFeatures) RECIPES.get(str);
        return (features == null ? Collections.emptySet() : features.enabledKeys).contains(key);
    }

    /**
     * Enabled keys without a case here, such as recipe132_date_year, give an empty list; the
     * returned lists come from the shared features or constants, not new copies.
     */
    public static List getOptions(String str, String key) {
        RecipeFeatures features = (RecipeFeatures) RECIPES.get(str);
        if (features == null || !features.enabledKeys.contains(key)) {
            return Collections.emptyList();
        }
        switch (key) {
            case "recipe132_capture_workflow":
                return features.captureOptions;
            case "recipe132_black_mist_grade":
                return STRENGTH_OPTIONS;
            case "recipe132_border":
                return features.borderOptions;
            case "recipe132_date_format":
                return features.dateOptions;
            default:
                return Collections.emptyList();
        }
    }
}
