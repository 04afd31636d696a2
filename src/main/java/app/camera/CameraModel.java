package app.camera;

/**
 * One camera model the screen can shoot with (for example "mm_camera_mclassic"), with the
 * workflow it runs, its aspect choices and the recipe options it offers.
 */
public class CameraModel {
    /** How a setting of a camera is edited. */
    public enum ControlType {
        TOGGLE,
        SINGLE_SELECTION,
        MULTI_SELECTION,
        SLIDER,
        NAVIGATION
    }

    public final String id;
    public final String name;
    // The capture workflow: "standard", "dedicated_workflow" or "unsupported".
    public final String workflow;
    // The device camera it opens ("0" back, "1" front).
    public final String cameraId;
    public final boolean requiresPro;
    public final String tagKey;
    public final String[] aspectValues;
    public final String defaultAspect;
    public final CameraOption[] options;

    public CameraModel(String id, String name, String workflow, String cameraId, boolean requiresPro,
                       String tagKey, String[] aspectValues, String defaultAspect, CameraOption[] options) {
        this.id = id;
        this.name = name;
        this.workflow = workflow;
        this.cameraId = cameraId;
        this.requiresPro = requiresPro;
        this.tagKey = tagKey;
        this.aspectValues = aspectValues;
        this.defaultAspect = defaultAspect;
        this.options = options;
    }

    /** The option with this recipe id, or null. */
    public final CameraOption findOption(String recipeId) {
        for (CameraOption option : options) {
            if (option.recipeId.equals(recipeId)) {
                return option;
            }
        }
        return null;
    }

    // Spinners show the model by its name.
    @Override
    public String toString() {
        return name;
    }
}
