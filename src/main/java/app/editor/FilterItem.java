package app.editor;

/**
 * One sticker of the sticker manifest (or a shape offered as a sticker): its id, title, category,
 * asset path and placement defaults. Callers read the id and path under other names too.
 */
public final class FilterItem {
    public final String id;
    public final String title;
    public final String category;
    public final String path;
    public final double scale;
    public final double offsetX;
    public final double offsetY;
    public final String anchor;
    public final String rotationMode;
    /** null for a still sticker. */
    public final StickerMotion motion;

    public final String identifier;
    public final String key;
    public final String assetRelativePath;
    public final String thumbnailPath;
    public final String description;

    public FilterItem(String id, String title, String category, String path, double scale, double offsetX,
            double offsetY, String anchor, String rotationMode, StickerMotion motion) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.path = path;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.anchor = anchor;
        this.rotationMode = rotationMode;
        this.motion = motion;
        identifier = key = id;
        assetRelativePath = thumbnailPath = path;
        description = title;
    }
}
