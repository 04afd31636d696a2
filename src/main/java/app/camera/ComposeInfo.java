package app.camera;

/**
 * What a G-HALF composition produced: the border it used (and whether one was drawn), the output
 * size, the two photo placements and the random choices.
 */
public final class ComposeInfo {
    public final String border;
    public final boolean bordered;
    public final int width;
    public final int height;
    public final PhotoPlacement[] placements;
    public final ComposeSpec spec;

    public ComposeInfo(String border, boolean bordered, int width, int height, PhotoPlacement[] placements,
            ComposeSpec spec) {
        this.border = border;
        this.bordered = bordered;
        this.width = width;
        this.height = height;
        this.placements = placements;
        this.spec = spec;
    }
}
