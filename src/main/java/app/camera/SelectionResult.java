/*
 * A mutable pair of enabled and visible flags; DEFAULT has both false.
 */
package app.camera;

public final class SelectionResult {

    public static final SelectionResult DEFAULT = new SelectionResult(false, false);

    public boolean enabled;
    public boolean visible;

    public SelectionResult(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }

    /**
     * Label, options and effects are accepted but not stored; only the two flags are kept.
     */
    public SelectionResult(boolean enabled, boolean visible, String label, String[] options, EffectType[] effects) {
        this.enabled = enabled;
        this.visible = visible;
    }

    public SelectionResult() {}

}
