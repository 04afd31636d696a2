package app.codec;

/**
 * The AVC encoder picked for an export: codec name, input colour format, YUV layout
 * (1 planar, 2 semiplanar, 3 flexible, 0 none), Surface input and hardware.
 */
public final class EncoderChoice {
    public final String name;
    public final int colorFormat;
    public final int layout;
    public final boolean surface;
    public final boolean hardware;

    public EncoderChoice(String name, int colorFormat, int layout, boolean surface, boolean hardware) {
        this.name = name;
        this.colorFormat = colorFormat;
        this.layout = layout;
        this.surface = surface;
        this.hardware = hardware;
    }
}
