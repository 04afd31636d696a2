package app.editor;

import app.ui.PanelConfig;

/**
 * The device capability level each editor model needs (ImageOps.buildModelOption). Levels run
 * from 1 to 12; this build packages no model that asks for more than the base level.
 */
public final class ModelRequirements {
    public static final int BASE_LEVEL = 1;

    private ModelRequirements() {
    }

    public static int minimumLevel(String modelId) {
        return BASE_LEVEL;
    }

    /** A model id must be non-blank and equal its own trimmed form. */
    public static void validate(String modelId) {
        PanelConfig.requireValidId(modelId, "model");
    }
}
