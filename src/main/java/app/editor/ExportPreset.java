package app.editor;

/**
 * One output size preset (ExportPresets): its pixel size and name. A preset that accepts a custom
 * size ("original") takes its pixels from the caller or the source instead of width and height.
 */
public final class ExportPreset {
    public final int width;
    public final int height;
    public final String presetName;
    public final boolean acceptsCustomSize;
    // Readers name the same values as the strip key and the source-size flag.
    public final String key;
    public final boolean useSourceSize;

    public ExportPreset(int width, int height, String presetName, boolean acceptsCustomSize) {
        this.width = width;
        this.height = height;
        this.presetName = presetName;
        this.acceptsCustomSize = acceptsCustomSize;
        this.key = presetName;
        this.useSourceSize = acceptsCustomSize;
    }
}
