package app.camera;

/** One recipe option of a camera model, as the pickers and the toolbar list it. */
public class CameraOption {
    public final String id;
    public final String recipeId;
    public final String name;
    public final String label;
    public final String key;
    public final String title;
    public final String titleKey;
    public final String iconPath;
    public final boolean builtIn;
    /** String key of the option's one-line description (the sample sheet's inspiration line); none when unset. */
    public String descriptionKey;
    public boolean locked;
    public boolean enabled = true;

    public CameraOption(String id, String recipeId, String name, String key, String title, String titleKey, String iconPath, boolean builtIn) {
        this.id = id;
        this.recipeId = recipeId;
        this.name = name;
        this.label = name;
        this.key = key;
        this.title = title;
        this.titleKey = titleKey;
        this.iconPath = iconPath;
        this.builtIn = builtIn;
    }

    @Override
    public String toString() {
        return name;
    }
}
