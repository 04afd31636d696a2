package app.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera model the screen can shoot with (for example "mm_camera_mclassic"): its name and
 * texts, the capture workflow it runs, whether it keeps a RAW negative (supportLevel) and takes a
 * composite source, its aspect choices and the recipe options it offers. The readers' other
 * names for the same values (title, description, tags, aspectValues, ...) are set from these.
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
    public final String category;
    public final String subtitle;
    public final boolean enabled;
    public final String summary;
    // "standard", "dedicated_workflow" or "unsupported".
    public final String workflow;
    // Whether a RAW negative can be kept: "supported" or "unsupported".
    public final String supportLevel;
    // "single_source", "composite_source" or "unsupported".
    public final String sourceKind;
    // "pro" marks a model that needs the pro entitlement.
    public final String badge;
    public final String[] categories;
    public final String[] aspectValues;
    public final String[] aliases;
    public final String releaseDate;
    public final String startTime;
    public final String endTime;
    public final CameraOption[] options;

    public final String modelId;
    public final String title;
    public final String label;
    public final String displayName;
    public final String description;
    public final String[] tags;
    public final String tagKey;
    public final String defaultAspect;
    public final String defaultOption;
    public final List<String> optionKeys;
    public final boolean requiresPro;
    public final boolean locked;
    public final boolean pro;
    // The model id under the name the capture request and the picker cells read it by.
    public final String cameraId;

    public CameraModel(String id, String name, String category, String subtitle, boolean enabled, String summary,
                       String workflow, String supportLevel, String sourceKind, String badge, String[] categories,
                       String[] aspectValues, String[] aliases, String releaseDate, String startTime, String endTime,
                       CameraOption... options) {
        this.id = id;
        this.cameraId = id;
        this.name = name;
        this.category = category;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.summary = summary;
        this.workflow = workflow;
        this.supportLevel = supportLevel;
        this.sourceKind = sourceKind;
        this.badge = badge;
        this.categories = categories == null ? new String[0] : categories;
        this.aspectValues = aspectValues == null ? new String[0] : aspectValues;
        this.aliases = aliases == null ? new String[0] : aliases;
        this.releaseDate = releaseDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.options = options == null ? new CameraOption[0] : options;
        modelId = id;
        title = name;
        label = name;
        displayName = name;
        description = summary;
        tags = this.categories;
        tagKey = category;
        defaultAspect = this.aspectValues.length > 0 ? this.aspectValues[0] : null;
        defaultOption = this.options.length > 0 ? this.options[0].id : null;
        List<String> keys = new ArrayList<>();
        for (CameraOption option : this.options) {
            keys.add(option.key);
        }
        optionKeys = keys;
        requiresPro = "pro".equals(badge);
        locked = requiresPro;
        pro = requiresPro;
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
