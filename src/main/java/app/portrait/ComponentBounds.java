package app.portrait;

/**
 * Bounding box and pixel count of one connected region of a person mask.
 */
public final class ComponentBounds {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int pixelCount;
}
