package app.editor;

/**
 * One sticker layer of a photo edit: the asset, its intensity, uniform scale, offset, rotation,
 * per-axis scales and anchor mode ("face" follows the face, "manual" is placed by the user).
 * Callers read the same values under several names, so each value also has its alias fields.
 */
public final class StickerState {
    public final String identifier;
    public final String assetRelativePath;
    public final double intensity;
    public final double scale;
    public final double x;
    public final double y;
    public final double rotation;
    public final double scaleX;
    public final double scaleY;
    public final String anchorMode;

    // Aliases: the editor view names them as a placed item, the touch handler as offsets.
    public final String id;
    public final String stickerId;
    public final String assetId;
    public final String path;
    public final String placementMode;
    public final double opacity;
    public final double positionX;
    public final double positionY;
    public final double centerX;
    public final double centerY;
    public final double offsetX;
    public final double offsetY;
    public final double widthScale;
    public final double heightScale;

    public StickerState(String identifier, String assetRelativePath, double intensity, double scale, double x,
            double y, double rotation, double scaleX, double scaleY, String anchorMode) {
        this.identifier = identifier;
        this.assetRelativePath = assetRelativePath;
        this.intensity = intensity;
        this.scale = scale;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.anchorMode = anchorMode;
        id = stickerId = identifier;
        assetId = path = assetRelativePath;
        placementMode = anchorMode;
        opacity = intensity;
        positionX = centerX = offsetX = x;
        positionY = centerY = offsetY = y;
        widthScale = scaleX;
        heightScale = scaleY;
    }
}
