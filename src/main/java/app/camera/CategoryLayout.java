/*
 * Immutable pixel measurements of the picker for one screen size: eight fixed button rectangles
 * and six row values, all set once at construction.
 */
package app.camera;

/**
 * The picker's layout for one size, in pixels: the fixed buttons' rectangles and the row metrics
 * that layoutCategory reads.
 */
public final class CategoryLayout {
    /**
     * Each button rectangle is stored exactly as given, with no check that it is non-null or that
     * it does not overlap another rectangle.
     */
    public final RectSpec proBounds;
    public final RectSpec orderBounds;
    public final RectSpec samplesBounds;
    public final RectSpec settingsBounds;
    public final RectSpec manageBounds;
    public final RectSpec searchBounds;
    public final RectSpec clearBounds;
    public final RectSpec applyBounds;
    /**
     * The six row values are plain pixel floats with no range check, so a negative value or a
     * bottom above its top is kept unchanged.
     */
    public final float favoritesTop;
    public final float rowTop;
    public final float regularHeight;
    public final float compactHeight;
    public final float regularBottom;
    public final float compactBottom;

    /**
     * Arguments map one to one onto the fields in declaration order; since the six floats share
     * one type, passing two of them in swapped order still compiles.
     */
    public CategoryLayout(RectSpec proBounds, RectSpec orderBounds, RectSpec samplesBounds, RectSpec settingsBounds,
                          RectSpec manageBounds, RectSpec searchBounds, RectSpec clearBounds, RectSpec applyBounds,
                          float favoritesTop, float rowTop, float regularHeight, float compactHeight,
                          float regularBottom, float compactBottom) {
        this.proBounds = proBounds;
        this.orderBounds = orderBounds;
        this.samplesBounds = samplesBounds;
        this.settingsBounds = settingsBounds;
        this.manageBounds = manageBounds;
        this.searchBounds = searchBounds;
        this.clearBounds = clearBounds;
        this.applyBounds = applyBounds;
        this.favoritesTop = favoritesTop;
        this.rowTop = rowTop;
        this.regularHeight = regularHeight;
        this.compactHeight = compactHeight;
        this.regularBottom = regularBottom;
        this.compactBottom = compactBottom;
    }
}
