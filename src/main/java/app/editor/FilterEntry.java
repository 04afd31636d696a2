package app.editor;

/**
 * A photo-editor filter preset: its name, label string, LUT file under CCDCamera/Resources/LUTs
 * (null for "origin") and the intensity it starts at. Callers use the other field names as aliases.
 */
public final class FilterEntry {
    public final String name;
    public final int titleRes;
    public final String lutFile;
    public final double intensity;

    public final String id;
    public final String key;
    public final int labelResId;
    public final int label;
    public final String lut;

    public FilterEntry(String name, int titleRes, String lutFile, double intensity) {
        this.name = name;
        this.titleRes = titleRes;
        this.lutFile = lutFile;
        this.intensity = intensity;
        id = key = name;
        labelResId = label = titleRes;
        lut = lutFile;
    }
}
