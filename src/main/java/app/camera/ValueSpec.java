package app.camera;

import app.catalog.CatalogResult;
import app.core.Handle;

public final class ValueSpec {

    public final int index;
    public final String name;
    public final EffectType kind;
    public final float[] defaults;

    public final CatalogResult binding;
    public final Handle handle;
    public final Float threshold;

    public ValueSpec(
        int index,
        String name,
        EffectType kind,
        float[] defaults,
        CatalogResult binding,
        Handle handle,
        Float threshold
    ) {
        this.index = index;
        this.name = name;
        this.kind = kind;
        // Cloned so later writes to the caller's array do not change this spec. A null array
        // throws NullPointerException.
        this.defaults = defaults.clone();
        this.binding = binding;
        this.handle = handle;
        this.threshold = threshold;
    }
}
