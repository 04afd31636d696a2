/*
 * Static helpers around photo and collage documents: shape checks on a parsed document, a design
 * layer check, an export recipe builder and geometry corrections. For the correction helpers, a
 * key's text after its first seven characters names the correction. applyCorrection validates it
 * against CORRECTIONS and a range, runs it through a 1024x1024 EditSession from
 * createCorrectionProject and returns that session's recipe.
 */
package com.mm.camera.editor;

import java.util.Arrays;

import app.editor.Layer;
import app.editor.EditProject;
import app.editor.EditSession;
import app.editor.ExportOptions;
import app.editor.ImageStudioWorkspace;

public abstract class PhotoCorrections {
    public static final String[] CORRECTIONS = { "horizontalCorrection", "verticalCorrection", "stretchCorrection" };

    public static boolean isRecipeLayout(String project) {
        I1.t_2 root = w0.a_2.q(project).h();
        I1.t_2 recipe = root.getObject("recipe");
        // True only when the recipe member exists and its layout member is itself an I1.t_2; any
        // other layout value gives false.
        if (recipe != null && recipe.members.containsKey("layout")) {
            I1.q_2 layout = recipe.get("layout");
            if (layout instanceof I1.t_2) {
                return true;
            }
        }
        return false;
    }

    /**
     * A collage project document keeps its layout under "state" (templateIdentifier); a design
     * document keeps a "recipe" instead.
     */
    public static boolean isCollage(String document) {
        I1.t_2 root = w0.a_2.q(document).h();
        // A recipe member rules a collage out even when state is present.
        if (root.members.containsKey("recipe") || !root.members.containsKey("state")) {
            return false;
        }
        I1.q_2 state = root.get("state");
        return state instanceof I1.t_2 && ((I1.t_2) state).members.containsKey("templateIdentifier");
    }

    /**
     * A null layer gives false. Only unlocked, visible image or cutout layers count.
     */
    public static boolean isPlainImageLayer(Layer layer) {
        return layer != null
                && ("image".equals(layer.kind) || "cutout".equals(layer.kind))
                && !layer.isLocked
                && !layer.isHidden;
    }

    public static String buildExportRecipe(ExportOptions options, String quickAction, int sourceWidth, int sourceHeight) {
        I1.t_2 root = new I1.t_2();
        // Any quickAction other than formatConversion, null included, is written as resize.
        root.addString("quickAction", "formatConversion".equals(quickAction) ? quickAction : "resize");
        root.addString("preset", options.presetName);
        root.addNumber("width", options.width);
        root.addNumber("height", options.height);
        root.addString("format", options.format);
        root.addNumber("quality", options.quality);
        root.addString("colorSpace", options.colorSpace);
        root.addBoolean("preserveMetadata", options.progressive);
        root.addNumber("sourceWidth", sourceWidth);
        root.addNumber("sourceHeight", sourceHeight);
        return root.toString();
    }

    /**
     * Applies a geometry correction to a copy of the recipe and returns the resulting recipe.
     */
    public static I1.t_2 applyCorrection(I1.t_2 recipe, String key, double value) {
        // The first seven characters are dropped and the rest must match a CORRECTIONS entry
        // exactly; a key shorter than seven characters throws StringIndexOutOfBoundsException.
        String correction = key.substring(7);
        if (!Arrays.asList(CORRECTIONS).contains(correction)) {
            throw new IllegalArgumentException("Unknown correction");
        }
        // Example: stretchCorrection accepts -30 to 30 and the other two -45 to 45, so 40 passes
        // for verticalCorrection but throws for stretchCorrection; NaN and infinities always
        // throw.
        double limit = "stretchCorrection".equals(correction) ? 30.0 : 45.0;
        if (!Double.isFinite(value) || value < -limit || value > limit) {
            throw new IllegalArgumentException("Correction out of range");
        }
        EditSession editProject = createCorrectionProject(recipe, 1024, 1024);
        editProject.setContinuousValue(correction, value, false);
        return editProject.document.getRecipe();
    }

    public static boolean hasCorrection(I1.t_2 recipe, String key, double fallback) {
        // Without a recipe every correction counts as 0
        if (recipe == null) {
            return fallback == 0.0;
        }
        // A missing editParameters, geometry or correction member reads as 0.0, and the comparison
        // is exact double equality, so 0.1 and 0.1000001 differ.
        I1.t_2 editParameters = recipe.getObject("editParameters");
        I1.t_2 geometry = editParameters == null ? null : editParameters.getObject("geometry");
        String correction = key.substring(7);
        double current = geometry != null && geometry.members.containsKey(correction) ? geometry.get(correction).asDouble() : 0.0;
        return current == fallback;
    }

    public static EditSession createCorrectionProject(I1.t_2 recipe, int width, int height) {
        EditSession editProject = EditSession.forPhoto("photo-correction", new ImageStudioWorkspace(
                "/photo-correction", new String(new char[64]).replace('\0', '0'), width, height, null));
        if (recipe == null) {
            return editProject;
        }
        // The recipe is placed twice, as the current recipe and as history.initialRecipe, each
        // from its own deepCopy call, and the edited root is parsed into a new EditSession.
        I1.t_2 root = editProject.document.root.deepCopy();
        root.put(recipe.deepCopy(), "recipe");
        root.getObject("history").put(recipe.deepCopy(), "initialRecipe");
        return new EditSession(EditProject.parse(root.toString()), false);
    }
}
