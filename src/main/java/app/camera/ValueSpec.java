/*
 * Describes one adjustable value: its index, name, effect kind and default values, plus an
 * optional binding, handle and threshold.
 */
package app.camera;

public final class ValueSpec {

    public final int index;
    public final String name;
    public final EffectType kind;
    public final float[] defaults;

    public final CaptureBinding binding;
    public final HandleWrapper handle;
    public final Float threshold;

    public ValueSpec(
        int index,
        String name,
        EffectType kind,
        float[] defaults,
        CaptureBinding binding,
        HandleWrapper handle,
        Float threshold
    ) {
        this.index = index;
        this.name = name;
        this.kind = kind;
        // Copies the defaults, so later changes to the caller's array leave this spec unchanged; a
        // null array throws NullPointerException.
        this.defaults = defaults.clone();
        this.binding = binding;
        this.handle = handle;
        this.threshold = threshold;
    }
}
