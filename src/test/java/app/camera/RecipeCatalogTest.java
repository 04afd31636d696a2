/*
 * Covers three readers: RecipeCatalog.parse reading camera defaults from JSON, the static recipe
 * table's queries on settings, and CameraProfiles.load mapping cameras to lens categories. The
 * parse helper gives each test a reader over a JSON string, as a file would.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recipe settings: a camera's defaults come from camera_settings.json, and the recipe table
 * decides which settings a camera offers and with what default.
 */
public class RecipeCatalogTest {
    private static RecipeCatalog parse(String json) {
        // The string is encoded to UTF-8 and decoded as UTF-8, so parse sees exactly the text
        // written.
        return RecipeCatalog.parse(new InputStreamReader(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    @Test
    public void readsEachCameraWithDefaultsForWhatItLeavesOut() {
        // Entries that are not objects (7), or whose identifier is blank or missing, are skipped.
        // A repeated identifier replaces the earlier entry as a whole rather than merging into it,
        // yet keeps its place as the first key.
        RecipeCatalog catalog = parse("{\"cameras\":["
                + "{\"identifier\":\"mm_camera_ccd_08\",\"border\":\"ccd_w\",\"blackMistGrade\":3},"
                + "7, {\"identifier\":\"  \"}, {\"border\":\"x\"},"
                + "{\"identifier\":\"mm_camera_g_half\",\"ccdNoiseControl\":false},"
                + "{\"identifier\":\"mm_camera_ccd_08\",\"dateFormat\":\"b\"}]}");
        assertEquals(Arrays.asList("mm_camera_ccd_08", "mm_camera_g_half"), new ArrayList<>(catalog.recipes.keySet()));
        RecipeDefaults repeated = (RecipeDefaults) catalog.recipes.get("mm_camera_ccd_08");
        // border and blackMistGrade fall back to their defaults because the second entry left them
        // out.
        assertEquals("none", repeated.border);
        assertEquals("b", repeated.dateFormat);
        assertEquals(0, repeated.blackMistGrade);
        RecipeDefaults ghalf = (RecipeDefaults) catalog.recipes.get("mm_camera_g_half");
        assertFalse(ghalf.ccdNoiseControl);
        // A field an entry leaves out takes the value from RecipeCatalog.DEFAULTS.
        assertEquals(RecipeCatalog.DEFAULTS.dateFormat, ghalf.dateFormat);
    }

    @Test
    public void offersOnlyTheSettingsARecipeEnables() {
        assertEquals("ghalf_dual_shot_collage", RecipeCatalog.findDefault("mm_camera_g_half", "recipe132_capture_workflow"));
        // findDefault returns null when the camera's recipe doesn't enable that setting.
        assertNull(RecipeCatalog.findDefault("mm_camera_t3_scene", "recipe132_capture_workflow"));
        assertEquals(Arrays.asList("none", "ghalf_w", "ghalf_b"),
                RecipeCatalog.getOptions("mm_camera_g_half", "recipe132_border"));
        // An unknown camera gets an empty option list rather than null, and the setting counts as
        // unsupported.
        assertTrue(RecipeCatalog.getOptions("mm_camera_unknown", "recipe132_border").isEmpty());
        assertFalse(RecipeCatalog.isSupported("mm_camera_unknown", "recipe132_border"));
        assertNull(RecipeCatalog.findDefault("mm_camera_t3_scene", "recipe132_date_format"));
    }

    @Test
    public void aCameraLensListHasNoTypedProfiles() {
        // load maps each camera to its lens category; the typed profile getters find none there.
        CameraProfiles lenses = CameraProfiles.load(new InputStreamReader(new ByteArrayInputStream(
                "{\"cameras\":[{\"identifier\":\"back\",\"deviceType\":\"BackWideAngleCamera\"}]}"
                        .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // The deviceType BackWideAngleCamera maps to the category "wide".
        assertEquals("wide", lenses.profiles.get("back"));
        // A camera whose entry is only a lens category has no typed profile, so these lookups and
        // buildGraph throw IOException.
        assertThrows(IOException.class, () -> lenses.getTreeProfile("back"));
        assertThrows(IOException.class, () -> lenses.getMetadataProfile("back"));
        assertThrows(IOException.class, () -> ReferenceCatalog.buildGraph(lenses, "back", null));
    }
}
