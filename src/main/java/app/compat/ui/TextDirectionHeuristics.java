package app.compat.ui;

/**
 * The text direction heuristics: always left-to-right, always right-to-left, and the default,
 * first strong character with left-to-right as fallback.
 */
public final class TextDirectionHeuristics {
    public static final DisplayCutoutPatch LTR = new DisplayCutoutPatch((TextDirectionAlgorithm) null, false);
    public static final DisplayCutoutPatch RTL = new DisplayCutoutPatch((TextDirectionAlgorithm) null, true);
    public static final DisplayCutoutPatch DEFAULT =
            new DisplayCutoutPatch(TextDirectionAlgorithm.FIRST_STRONG, false);

    private TextDirectionHeuristics() {
    }
}
