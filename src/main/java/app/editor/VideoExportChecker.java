/*
 * Checks whether a video edit session can be exported and builds its edit recipe. validateExport
 * walks the project recipe and throws an IOException, usually made by unsupportedNode, on the
 * first part outside the allowed sets. buildRecipe runs that check before reading anything.
 * evenDimension is a separate helper that turns a requested size into an even pixel count.
 */
package app.editor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.camera.ConstantLookups;

public abstract class VideoExportChecker {
    public static final Set hslColorNames;
    public static final Set valueKeys;
    public static final Set filterModes;

    static {
        Collections.unmodifiableList(Arrays.asList("filter", "color", "rgbCmykCurves", "targetedHsl", "geometry"));
        // Only these numeric value keys pass validation; any other key under values fails.
        valueKeys = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("color.brightness", "color.contrast", "color.exposure", "color.highlights", "color.shadows", "color.saturation", "color.temperature", "color.hue", "hls.hue", "hls.saturation", "hls.brightness", "hls.similarity")));
        filterModes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("origin", "mono", "warm", "cool")));
        hslColorNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta")));
    }

    /**
     * Validation runs first, so any session that fails throws before a recipe object is made. The
     * result is built from the editParameters sections and the whole project recipe.
     */
    public static I1.t_2 buildRecipe(EditSession session) throws IOException {
        validateExport(session);
        EditProject project = session.document;
        I1.t_2 editParams = project.getRecipe().s("editParameters");
        I1.t_2 recipe = new I1.t_2();
        recipe.n("schemaVersion", 3);
        recipe.l(editParams.s("values").a(), "numericValues");
        recipe.l(editParams.s("selections").a(), "selections");
        recipe.l(editParams.s("assetIdentifiers").a(), "assetIdentifiers");
        recipe.o("curveMode", editParams.q("curveMode").k());
        recipe.l(editParams.s("rgbCurves").a(), "rgbCurves");
        recipe.l(editParams.s("cmykCurves").a(), "cmykCurves");
        recipe.l(project.getRecipe(), "unifiedRecipe");
        return recipe;
    }

    /**
     * The size is rounded, then odd results drop by one, and it must end within 2 to 32768. For
     * example, 1081.4 becomes 1080, 1.6 becomes 2, and 1.4 rounds to 1, drops to 0 and throws.
     */
    public static int evenDimension(double dimension) throws IOException {
        long rounded = Math.round(dimension);
        if ((rounded & 1) != 0) rounded--;
        if (rounded < 2 || rounded > 32768) throw new IOException("Video editor output dimensions are unsupported");
        return (int) rounded;
    }

    public static void validateExport(EditSession session) throws IOException {
        if (!session.isVideo()) throw new IOException("Video export requires a video editor session");
        EditProject project = session.document;
        I1.t_2 recipe = project.getRecipe();
        I1.q_2 develop = recipe.q("developParameters");
        // developParameters may be missing; if present, it must be an I1.s_2.
        if (develop != null && !(develop instanceof I1.s_2)) throw unsupportedNode("develop");
        I1.t_2 editParams = recipe.s("editParameters");
        for (String key : editParams.s("values").a.keySet()) {
            if (!valueKeys.contains(key)) throw unsupportedNode("values." + key);
        }
        I1.t_2 selections = editParams.s("selections");
        for (String key : selections.a.keySet()) {
            String mode = selections.q(key).k();
            // The filter selection must be origin, mono, warm or cool. globalHLS must name one of
            // the eight hues. Any other selection key must be "off" or "origin".
            if ("filter".equals(key)) {
                if (!filterModes.contains(mode)) throw unsupportedNode("filter." + mode);
                continue;
            }
            if ("globalHLS".equals(key) && !hslColorNames.contains(mode)) throw unsupportedNode("globalHLS." + mode);
            if (!"globalHLS".equals(key) && !"off".equals(mode) && !"origin".equals(mode)) throw unsupportedNode("selection." + key + "." + mode);
        }
        I1.t_2 assetIdentifiers = editParams.s("assetIdentifiers");
        // Any asset identifier fails validation; a missing or empty section passes.
        if (assetIdentifiers != null && !assetIdentifiers.a.isEmpty()) throw unsupportedNode("assetIdentifiers");
        ExportOptions exportOptions = project.getExportSettings();
        // Only original-size MP4 in sRGB with no kept metadata passes; setting either pixel
        // dimension fails.
        if (!"mp4".equals(exportOptions.format) || exportOptions.preserveMetadata || exportOptions.pixelHeight != null || exportOptions.pixelWidth != null || !"sRGB".equals(exportOptions.colorSpace)) {
            throw new IOException("Android video editor requires original-resolution metadata-free sRGB MP4 export");
        }
    }

    /**
     * The exception is returned, not thrown, so callers write "throw unsupportedNode(...)".
     */
    public static IOException unsupportedNode(String node) {
        return new IOException(ConstantLookups.concatStrings("Video editor cannot faithfully execute node: ", node));
    }
}
