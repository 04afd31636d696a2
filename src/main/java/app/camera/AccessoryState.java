package app.camera;

/**
 * The lens accessory a camera model has chosen, as the quick controls read it: effect is the
 * accessory kind ("none", "star", "flash_color", ...), variant its chosen option and intensity
 * 0-100 (used by flash_color).
 */
public final class AccessoryState {
    public final String effect;
    public final String variant;
    public final int intensity;

    public AccessoryState(LensAccessory accessory) {
        this.effect = accessory.kind;
        this.variant = accessory.variant;
        this.intensity = accessory.intensity;
    }

    /** True when the kind has variants to pick from. */
    public boolean hasOptions() {
        return !LensAccessory.variantsOf(effect).isEmpty();
    }
}
