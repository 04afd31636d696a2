/*
 * Holds the settings for one GPU preview. create validates the value ranges and the rules for each
 * purpose, fills in missing filter options from the preset named by recipeId, and normalises the
 * accessory intensity. matches compares two requests field by field, comparing options through
 * their bundle form.
 */
package app.camera;

/** Immutable GPU preview request. */
public final class PreviewRequest {
    public final String recipeId;
    public final float highlightDiffusion;
    public final FilmFilterSettings options;
    public final int accessoryType;
    public final int accessoryVariant;
    public final float accessoryIntensity;
    public final int purpose;

    public PreviewRequest(String recipeId, float highlightDiffusion, FilmFilterSettings options,
                          int accessoryType, int accessoryVariant, float accessoryIntensity, int purpose) {
        this.recipeId = recipeId;
        this.highlightDiffusion = highlightDiffusion;
        this.options = options;
        this.accessoryType = accessoryType;
        this.accessoryVariant = accessoryVariant;
        this.accessoryIntensity = accessoryIntensity;
        this.purpose = purpose;
    }

    public static PreviewRequest create(String recipeId, double highlightDiffusion, FilmFilterSettings options,
                                        int accessoryType, int accessoryVariant, float accessoryIntensity, int purpose) {
        // Rejects NaN, infinities and values outside 0 to 1. The value -0.0 passes because it is
        // not less than 0.0.
        if (!Float.isFinite(accessoryIntensity) || accessoryIntensity < 0.0f || accessoryIntensity > 1.0f) {
            throw new IllegalArgumentException("Accessory intensity must be within 0...1");
        }
        if (!Double.isFinite(highlightDiffusion) || highlightDiffusion < 0.0 || highlightDiffusion > 1.0) {
            throw new IllegalArgumentException("Highlight diffusion strength must be within 0...1");
        }
        // A null recipe is allowed. Otherwise it must be 1 to 96 lowercase letters, digits or
        // underscores; warm_film_2 passes and Warm-Film fails.
        if (recipeId != null && !recipeId.matches("[a-z0-9_]{1,96}")) {
            throw new IllegalArgumentException("Invalid preview recipe identifier");
        }
        // Missing options are looked up by recipe id; a recipe with no preset is rejected by the
        // next check.
        if (recipeId != null && options == null) {
            options = FilterPresets.findPreset(recipeId);
        }
        if (recipeId != null && options == null) {
            throw new IllegalArgumentException("Preview recipe options are unavailable");
        }
        // Purpose 0 is rejected. Purpose 2 also needs a nonzero accessory type for which
        // gpuAccessoryUnsupportedReason returns null, plus a recipe. Purpose 3 needs a recipe.
        if (purpose == 0) {
            throw new IllegalArgumentException("Preview purpose is required");
        }
        if (purpose == 2 && (accessoryType == 0
                || CameraMediaUtils.gpuAccessoryUnsupportedReason(accessoryType, accessoryVariant) != null)) {
            throw new IllegalArgumentException("Photo viewfinder GPU preview requires a supported accessory");
        }
        if (purpose == 2 && recipeId == null) {
            throw new IllegalArgumentException("Photo viewfinder accessory preview requires a recipe identifier");
        }
        if (purpose == 3 && recipeId == null) {
            throw new IllegalArgumentException("Photo viewfinder effects preview requires a recipe identifier");
        }
        // The intensity is kept only for accessory type 5 and set to 1.0 for every other type. So
        // a type 3 request made with 0.4 is stored as 1.0 and matches a type 3 request made with
        // 0.9. The diffusion value is narrowed to float.
        return new PreviewRequest(recipeId, (float) highlightDiffusion, options, accessoryType, accessoryVariant,
                accessoryType == 5 ? accessoryIntensity : 1.0f, purpose);
    }

    /**
     * A null argument gives false.
     */
    public boolean matches(PreviewRequest other) {
        if (other == null) return false;
        final boolean recipeMatches = recipeId == null ? other.recipeId == null : recipeId.equals(other.recipeId);
        final boolean optionsMatch = options == null
                ? other.options == null
                : other.options != null && options.toBundle().equals(other.options.toBundle());
        // Float.compare and floatToIntBits treat 0.0 and -0.0 as different values, so requests
        // that differ only in that sign do not match.
        return recipeMatches
                && optionsMatch
                && accessoryType == other.accessoryType
                && accessoryVariant == other.accessoryVariant
                && Float.compare(accessoryIntensity, other.accessoryIntensity) == 0
                && purpose == other.purpose
                && Float.floatToIntBits(highlightDiffusion) == Float.floatToIntBits(other.highlightDiffusion);
    }
}
