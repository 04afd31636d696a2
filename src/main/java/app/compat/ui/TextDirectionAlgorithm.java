package app.compat.ui;

/**
 * How a text direction heuristic decides when the text itself must be read. DisplayCutoutPatch.isRtl
 * runs the first-strong rule for any non-null algorithm; a null algorithm means the default alone
 * decides.
 */
public interface TextDirectionAlgorithm {
    /** The first strong directional character decides. */
    TextDirectionAlgorithm FIRST_STRONG = new TextDirectionAlgorithm() {
    };
}
