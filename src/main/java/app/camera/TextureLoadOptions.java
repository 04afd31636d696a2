package app.camera;

/**
 * How a typed Reference texture is loaded (ReferenceExecutor.loadTextureTimed): the time in
 * milliseconds a load may take before it is reported as slow.
 */
public final class TextureLoadOptions {
    public final long budgetMillis;

    public TextureLoadOptions(long budgetMillis) {
        this.budgetMillis = budgetMillis;
    }
}
