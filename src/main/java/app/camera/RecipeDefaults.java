package app.camera;

/**
 * The recipe options a camera starts with, read per camera from camera_settings.json: border
 * selection, date format, black-mist grade and CCD noise control (the recipe inputs of
 * PipelineSettings).
 */
public final class RecipeDefaults {
    public final String border;
    public final String dateFormat;
    public final int blackMistGrade;
    public final boolean ccdNoiseControl;

    public RecipeDefaults(String border, String dateFormat, int blackMistGrade, boolean ccdNoiseControl) {
        this.border = border;
        this.dateFormat = dateFormat;
        this.blackMistGrade = blackMistGrade;
        this.ccdNoiseControl = ccdNoiseControl;
    }
}
