/*
 * Immutable option holding an id, a label, an enabled flag and a nesting depth. The two-argument
 * constructor sets enabled to true and depth to 0.
 */
package app.editor;

public final class LabeledOption {
    public final String id;
    public final String label;
    public final boolean enabled;
    public final int depth;

    public LabeledOption(String id, String label) {
        this(id, label, true, 0);
    }

    public LabeledOption(String id, String label, boolean enabled, int depth) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
        // Negative depths are clamped, so -2 becomes 0.
        this.depth = Math.max(0, depth);
    }
}
