package app.camera;

import android.content.Context;

import java.util.Locale;

/** The camera models of the photo and video modes, and the privacy-consent check. */
public final class CameraStateUtils {
    // The models anyone may use; every other one carries the "pro" badge and needs the Pro
    // entitlement (or runs as a trial preview).
    static final java.util.Set<String> FREE_CAMERAS = java.util.Set.of(
            "mm_camera_mclassic", "mm_camera_native", "mm_camera_135n", "mm_camera_135wide", "mm_camera_c35",
            "mm_camera_ccd_08", "mm_camera_g_half", "mm_camera_mosaic", "mm_camera_t3_scene", "mm_video_basic",
            "mm_video_instant_story");

    // Photo models, in the order the picker lists them. Each offers its own recipe, named by the
    // model id as RecipeCatalog keys recipes.
    public static final CameraModel[] PHOTO_CAMERAS = photoModels(
            "mm_camera_mclassic", "mm_camera_135n", "mm_camera_135wide", "mm_camera_c35", "mm_camera_ccd12",
            "mm_camera_ccd_08", "mm_camera_ccd_12", "mm_camera_ccd_rush", "mm_camera_ct2", "mm_camera_fqstreet",
            "mm_camera_funshot", "mm_camera_fx_color", "mm_camera_fx_nature", "mm_camera_g_half", "mm_camera_gr_pocket",
            "mm_camera_grstreet", "mm_camera_grtone", "mm_camera_halo35", "mm_camera_infra", "mm_camera_instant_air",
            "mm_camera_instant_c", "mm_camera_instant_mono", "mm_camera_instant_sq", "mm_camera_k80", "mm_camera_k88",
            "mm_camera_m3d", "mm_camera_m67", "mm_camera_mexposure", "mm_camera_mhalf", "mm_camera_mono_classic",
            "mm_camera_mosaic", "mm_camera_mslide", "mm_camera_n16", "mm_camera_native", "mm_camera_oldfilm",
            "mm_camera_portrait_light", "mm_camera_softq", "mm_camera_t3_scene", "mm_camera_u2_pocket", "mm_camera_uclassic");

    // Video models, as ExtendedRecipe: the three photo-only fields read "unsupported". The start and
    // the picker register 13; the last three are plain models with the same settings as the others.
    // Each is given with the typed photo recipe that it films with (the typed catalogue holds only
    // the 36 photo recipes, and a typed id outside it is refused); the two story cameras film
    // nothing and carry their ordered-stills recipes (OrderedStillsExporter takes only these).
    public static final ExtendedRecipe[] VIDEO_CAMERAS = videoModels(
            "mm_video_mmovie", "mm_camera_mclassic", "mm_video_cinem", "mm_camera_135wide",
            "mm_video_cinecraft", "mm_camera_c35", "mm_video_dvretro", "mm_camera_ccd_08",
            "mm_video_filmnature", "mm_camera_fx_nature", "mm_video_grmotion", "mm_camera_grstreet",
            "mm_video_tape90", "mm_camera_ccd_rush", "mm_video_instant_motion", "mm_camera_instant_c",
            "mm_video_instant_story", "instss", "mm_video_slide_story", "slidep",
            "mm_video_basic", "mm_camera_native", "mm_video_mono", "mm_camera_mono_classic",
            "mm_video_vivid", "mm_camera_fx_color");

    private CameraStateUtils() {
    }

    private static String badge(String id) {
        return FREE_CAMERAS.contains(id) ? null : "pro";
    }

    /** True once the privacy consent of the current version (5) was accepted. */
    public static boolean hasPrivacyConsent(Context context) {
        return context.getSharedPreferences("mm-app-privacy-consent-v1", Context.MODE_PRIVATE).getInt("acceptedVersion", 0) >= 5;
    }

    /** "mm_camera_instant_sq" reads "INSTANT SQ". */
    public static String displayName(String id) {
        String name = id.replaceFirst("^mm_(camera|video)_", "");
        return name.replace('_', ' ').toUpperCase(Locale.US);
    }

    private static CameraModel[] photoModels(String... ids) {
        CameraModel[] models = new CameraModel[ids.length];
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            String name = displayName(id);
            // The collage camera's recipe is "collage" (CameraCollageActivity takes no other).
            String recipeId = "mm_camera_mosaic".equals(id) ? "collage" : id;
            CameraOption recipe = new CameraOption(recipeId, recipeId, name, id, name, name, null, true);
            String workflow = "mm_camera_mosaic".equals(id) ? "dedicated_workflow" : "standard";
            String source = "mm_camera_mhalf".equals(id) || "mm_camera_g_half".equals(id) ? "composite_source" : "single_source";
            // M3D keeps no RAW negative (CameraFeatures clears its setting); the others can.
            String raw = "mm_camera_m3d".equals(id) ? "unsupported" : "supported";
            models[i] = new CameraModel(id, name, id, null, true, null, workflow, raw, source, badge(id), new String[0],
                    new String[] {"3:4", "1:1", "9:16"}, new String[0], null, null, null, recipe);
        }
        return models;
    }

    private static ExtendedRecipe[] videoModels(String... idsAndRecipes) {
        ExtendedRecipe[] models = new ExtendedRecipe[idsAndRecipes.length / 2];
        for (int i = 0; i < models.length; i++) {
            String id = idsAndRecipes[2 * i];
            String name = displayName(id);
            String recipeId = idsAndRecipes[2 * i + 1];
            CameraOption recipe = new CameraOption(recipeId, recipeId, name, id, name, name, null, true);
            models[i] = new ExtendedRecipe(id, name, id, null, true, null, badge(id), new String[0],
                    new String[] {"1080p", "720p"}, new int[] {1080, 720}, new String[] {"16:9"}, new String[0],
                    null, null, null, recipe);
        }
        return models;
    }
}
