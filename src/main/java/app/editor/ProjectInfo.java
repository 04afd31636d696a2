package app.editor;

/**
 * One tool of the Image Studio toolbox (ToolboxCatalog): its id, which is also the quick action a
 * project records, its label and badge, the backend it opens in, and its icon glyph and asset.
 */
public final class ProjectInfo {
    public final int labelRes;
    /** A small badge shown on the tile; 0 for none. */
    public final int badgeRes;
    public final String id;
    /** The backend that runs the tool: photoEditor, collage, textPoster, cutout, privacy, enhancement or output. */
    public final String category;
    public final String glyph;
    /** The tile's icon under the toolbox assets, or null to draw the glyph. */
    public final String iconAsset;

    public ProjectInfo(int labelRes, int badgeRes, String id, String category, String glyph, String iconAsset) {
        this.labelRes = labelRes;
        this.badgeRes = badgeRes;
        this.id = id;
        this.category = category;
        this.glyph = glyph;
        this.iconAsset = iconAsset;
    }
}
