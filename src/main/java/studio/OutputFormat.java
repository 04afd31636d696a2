package studio;

/**
 * The parts of an output state that change the rendered file: the encoder (a code, so two states
 * compare with ==), its quality, and the option flag (whether metadata is kept).
 */
public final class OutputFormat {
    public static final int JPEG = 0;
    public static final int PNG = 1;
    public static final int WEBP = 2;

    public final int format;
    public final double quality;
    public final Boolean options;

    public OutputFormat(String format, double quality, boolean preserveMetadata) {
        this.format = "png".equals(format) ? PNG : "webp".equals(format) ? WEBP : JPEG;
        this.quality = quality;
        this.options = preserveMetadata;
    }
}
