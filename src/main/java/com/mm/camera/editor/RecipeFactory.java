/*
 * Builds edit projects for one collage layer from its source image, seeding them with the recipe
 * the layer already carries. The enhance project gets a copy of the layer's enhancements, or an
 * empty array, and the photo session gets the layer's photo recipe, or failing that its filter and
 * intensity.
 */
package com.mm.camera.editor;

import app.editor.EditProject;
import app.editor.EditSession;
import app.editor.ImageStudioProject;
import app.editor.ImageStudioWorkspace;

public abstract class RecipeFactory {

    public static ImageStudioProject buildEnhanceProject(ImageStudioCollageProject.Source source, ImageStudioCollageProject.Layer layer) {
        ImageStudioProject id = ImageStudioProject.createEnhancementProject("collage-enhance-" + source.sha256,
                "cameraToolbar", "dehaze",
                source.path, source.sha256, source.width, source.height, System.currentTimeMillis());
        I1.t_2 r = w0.a_2.q(id.toJsonString()).asObject();
        r.getObject("recipe").put(
                layer.enhancements == null ? new I1.p_2() : layer.enhancements.deepCopy(),
                "enhancements");
        // The history's initialRecipe is set to a copy of the seeded recipe, so history starts
        // from the layer's current settings rather than an empty recipe.
        r.getObject("history")
                .put(r.getObject("recipe").deepCopy(), "initialRecipe");
        return ImageStudioProject.openEnhancementWorkspace(r.toString());
    }

    public static EditSession buildPhotoProject(ImageStudioCollageProject.Source source, ImageStudioCollageProject.Layer layer) {
        EditSession id = EditSession.forPhoto("collage-photo-" + source.sha256,
                new ImageStudioWorkspace(source.path, source.sha256, source.width, source.height, null));
        // A stored photo recipe replaces the session's recipe wholesale, and the session is
        // rebuilt from the edited JSON.
        if (layer.photoRecipe != null) {
            I1.t_2 j = id.document.root.deepCopy();
            j.put(layer.photoRecipe.deepCopy(), "recipe");
            j.getObject("history")
                    .put(j.getObject("recipe").deepCopy(), "initialRecipe");
            return new EditSession(EditProject.parse(j.toString()), false);
        } else {
            // Without a photo recipe, a filter other than origin is selected together with its
            // intensity; a null or origin filter leaves the default session untouched.
            if (layer.filterIdentifier != null && !"origin".equals(layer.filterIdentifier)) {
                id.document.setSelection("filter", layer.filterIdentifier, null);
                id.document.setParameter("filter.intensity",
                        layer.filterIntensity, null);
            }
            return id;
        }
    }
}
