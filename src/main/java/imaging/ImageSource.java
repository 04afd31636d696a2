package imaging;

/**
 * The chroma planes of a RAW frame with the results of its chroma passes: primaryValue holds the
 * sampled planes (app.imaging.ChromaPlanes); secondaryValue/tertiaryValue the colour-noise cb/cr,
 * quaternaryValue/tokenBytes the moire cb/cr. A null pair means that pass was skipped.
 */
public final class ImageSource {
    public final Object primaryValue;
    public final Object secondaryValue;
    public final Object tertiaryValue;
    public final Object quaternaryValue;
    public final Object tokenBytes;

    public ImageSource(Object primaryValue, Object secondaryValue, Object tertiaryValue, Object quaternaryValue,
                       Object tokenBytes) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.tertiaryValue = tertiaryValue;
        this.quaternaryValue = quaternaryValue;
        this.tokenBytes = tokenBytes;
    }
}
