package app.camera;

/**
 * A G-HALF side border texture. nominalHeight is the border's drawn width per pixel of photo
 * height: the preset names it in pixels at a 1000 px tall photo (25 draws 25 px wide at 1000 px).
 */
public final class SidePreset {
    public final double nominalHeight;
    /** The texture, relative to the half-collage border folder. */
    public final String label;

    public SidePreset(double widthAt1000, String label) {
        this.nominalHeight = widthAt1000 / 1000.0;
        this.label = label;
    }
}
