/*
 * Helpers over parsed project JSON with COLLAGE, DESIGN and OUTPUT entries. Canvas size and
 * template id come from the COLLAGE state when present, and otherwise from the DESIGN recipe's
 * canvas. When the canvas or template changed, rescaleLayers parses two project strings and
 * resizes the target's text, sticker and shape layers from the source layers with the same id,
 * returning the re-serialized target. Every other case returns the target string unchanged.
 * applyOutputPreset copies the collage canvas size into the OUTPUT state.
 */
package com.mm.camera.editor;

import com.mm.camera.editor.ImageStudioCollageProject.State;

import app.editor.CollageTemplates;

public abstract class CollageProjectUtil {

    /**
     * A project with both COLLAGE and DESIGN takes the collage size; the result is null when there
     * is no COLLAGE and no DESIGN recipe.
     */
    public static double[] getCanvasSize(I1.t_2 projectJson) {
        if (projectJson.a.containsKey("COLLAGE")) {
            String state = projectJson.s("COLLAGE").q("state").toString();
            State s = ImageStudioCollageProject.read(state).state();
            return new double[]{s.canvasWidth, s.canvasHeight};
        }
        // DESIGN
        I1.t_2 state = getDesignRecipe(projectJson);
        if (state == null) return null;
        I1.t_2 canvas = state.s("canvas");
        return new double[]{canvas.q("pixelWidth").d(), canvas.q("pixelHeight").d()};
    }

    public static void applyOutputPreset(I1.t_2 album) {
        if (!album.a.containsKey("COLLAGE") || !album.a.containsKey("OUTPUT")) return;
        String stateSeList = album.s("COLLAGE").q("state").toString();
        State s = ImageStudioCollageProject.read(stateSeList).state();
        // The OUTPUT state is left untouched unless the collage template has a page size.
        if (CollageTemplates.pageSizeFor(CollageTemplates.findTemplateById(s.templateIdentifier)) == null) return;
        I1.t_2 outputState = album.s("OUTPUT").s("state");
        outputState.o("preset", "original");
        outputState.n("width", s.canvasWidth);
        outputState.n("height", s.canvasHeight);
        outputState.n("sourceWidth", s.canvasWidth);
        outputState.n("sourceHeight", s.canvasHeight);
    }

    /**
     * sourceCanvas needs at least four positive entries. Entries 0 and 1 fit the target canvas,
     * and 2 and 3 give the default available size. When optional entries 4 and 5 are positive,
     * they yield widthScale, and the available size is derived from the source canvas size
     * instead.
     */
    public static String rescaleLayers(String sourceJson, String targetJson, double[] sourceCanvas) {
        if (sourceCanvas == null || sourceCanvas.length < 4 || sourceCanvas[0] <= 0 || sourceCanvas[1] <= 0 || sourceCanvas[2] <= 0 || sourceCanvas[3] <= 0)
            return targetJson;
        I1.t_2 source = w0.a_2.q(sourceJson).h();
        I1.t_2 target = w0.a_2.q(targetJson).h();
        double[] sourceSize = getCanvasSize(source);
        double[] targetSize = getCanvasSize(target);
        if (sourceSize == null || targetSize == null) return targetJson;
        // Equal sizes and equal template ids mean no rescale; getTemplateId gives an empty string
        // for any project without COLLAGE, so two such projects always match on id.
        if (sourceSize[0] == targetSize[0] && sourceSize[1] == targetSize[1]
                && getTemplateId(source).equals(getTemplateId(target))) return targetJson;
        if (!source.a.containsKey("DESIGN") || !target.a.containsKey("DESIGN")) return targetJson;
        double availableWidth = sourceCanvas[2];
        double availableHeight = sourceCanvas[3];
        double widthScale = 1;
        if (sourceCanvas.length >= 6 && sourceCanvas[4] > 0 && sourceCanvas[5] > 0) {
            double sourcePreviewScale = Math.min(sourceCanvas[0] / sourceCanvas[4], sourceCanvas[1] / sourceCanvas[5]);
            widthScale = Math.min(sourceCanvas[2] / (sourceCanvas[4] * sourcePreviewScale),
                    sourceCanvas[3] / (sourceCanvas[5] * sourcePreviewScale));
            double targetPreviewScale = Math.min(sourceCanvas[0] / sourceSize[0], sourceCanvas[1] / sourceSize[1]);
            availableWidth = sourceSize[0] * targetPreviewScale * widthScale;
            availableHeight = sourceSize[1] * targetPreviewScale * widthScale;
        }
        double fitScale = Math.min(sourceCanvas[0] / targetSize[0], sourceCanvas[1] / targetSize[1]);
        if (source.a.containsKey("COLLAGE") && target.a.containsKey("COLLAGE")) {
            State frameSource = ImageStudioCollageProject.read(source.s("COLLAGE").q("state").toString()).state();
            State frameTarget = ImageStudioCollageProject.read(target.s("COLLAGE").q("state").toString()).state();
            // For a template id starting with mm.long., keeping the same template while changing
            // spacing also scales the fit by widthScale.
            if (frameSource.templateIdentifier.startsWith("mm.long.") && frameSource.templateIdentifier.equals(frameTarget.templateIdentifier)
                    && frameSource.spacing != frameTarget.spacing) fitScale *= widthScale;
        }
        double previewWidth = targetSize[0] * fitScale;
        double previewHeight = targetSize[1] * fitScale;
        I1.t_2 sourceRecipe = getDesignRecipe(source);
        I1.t_2 targetRecipe = getDesignRecipe(target);
        if (sourceRecipe == null || targetRecipe == null) return targetJson;
        for (Object item : targetRecipe.r("layers").a) {
            I1.t_2 layer = ((I1.q_2) item).h();
            String kind = layer.q("kind").k();
            if (!kind.equals("text") && !kind.equals("sticker") && !kind.equals("shape")) continue;
            I1.t_2 old = null;
            for (Object oldItem : sourceRecipe.r("layers").a) {
                I1.t_2 candidate = ((I1.q_2) oldItem).h();
                if (candidate.q("id").equals(layer.q("id"))) { old = candidate; break; }
            }
            if (old == null) continue;
            I1.t_2 oldFrame = old.s("frame");
            // With sourceCanvas [1000, 800, 500, 400] and a 2000x1000 target, fitScale is min(0.5,
            // 0.8) = 0.5, so the preview is 1000x500. An old frame 200 wide and 100 high becomes
            // 200*500/1000 = 100 by 100*400/500 = 80.
            double width = oldFrame.q("width").d() * availableWidth / previewWidth;
            double height = oldFrame.q("height").d() * availableHeight / previewHeight;
            I1.t_2 frame = layer.s("frame");
            // The new frame keeps the old frame's center: x = 100 + (200 - 100) / 2 = 150 for the
            // frame above at x 100.
            frame.n("x", oldFrame.q("x").d() + (oldFrame.q("width").d() - width) / 2);
            frame.n("y", oldFrame.q("y").d() + (oldFrame.q("height").d() - height) / 2);
            frame.n("width", width);
            frame.n("height", height);
            if (kind.equals("text")) {
                // For the example above the scale is min(500, 400) / min(1000, 500) = 0.8, so a
                // font size of 20 becomes 16.
                double scale = Math.min(availableWidth, availableHeight) / Math.min(previewWidth, previewHeight);
                I1.t_2 style = layer.s("textStyle");
                I1.t_2 oldStyle = old.s("textStyle");
                for (String key : new String[]{"fontSize", "lineSpacing", "letterSpacing"}) {
                    if (oldStyle.a.containsKey(key)) style.n(key, oldStyle.q(key).d() * scale);
                }
            }
        }
        return target.toString();
    }

    public static I1.t_2 getDesignRecipe(I1.t_2 project) {
        return project.a.containsKey("DESIGN") ? project.s("DESIGN").s("state").s("recipe") : null;
    }

    public static String getTemplateId(I1.t_2 project) {
        return project.a.containsKey("COLLAGE") ? ImageStudioCollageProject.read(project.s("COLLAGE").q("state").toString()).state().templateIdentifier : "";
    }
}
