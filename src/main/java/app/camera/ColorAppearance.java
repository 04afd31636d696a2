package app.camera;

/**
 * The look of the detail pager for a dismiss drag (ColorTools.buildToneParams): the pager's scale
 * (hue), its x and y shift in dp (chroma, lightness), the dismiss offset in dp (saturation), the
 * black background's alpha (labA) and the controls' visibility (labB).
 */
public final class ColorAppearance {
    public final float hue;
    public final float chroma;
    public final float lightness;
    public final float saturation;
    public final float labA;
    public final float labB;

    public ColorAppearance(float hue, float chroma, float lightness, float saturation, float labA, float labB) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.saturation = saturation;
        this.labA = labA;
        this.labB = labB;
    }
}
