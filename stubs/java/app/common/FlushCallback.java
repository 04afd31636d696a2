// Material's CarouselOrientationHelper (package-private in the served Material 1.12.0) under the name that the
// app's copy of it (app.carousel.CarouselOffsetCalculator) extends: the parent's edges along an orientation.
package app.common;

/**
 * The edges of a carousel's parent along its orientation (0 horizontal, 1 vertical), as
 * CarouselOffsetCalculator measures them from the carousel's layout manager.
 */
public abstract class FlushCallback {

    public final int orientation;

    public FlushCallback(int orientation) {
        this.orientation = orientation;
    }

    /** The bottom edge. */
    public abstract int getScrollRange();

    /** The left edge. */
    public abstract int getStartOffset();

    /** The right edge. */
    public abstract int getEndOffset();

    /** The start edge: the right one in a right-to-left horizontal layout, else the left or top. */
    public abstract int getPaddingStart();

    /** The top edge. */
    public abstract int getPaddingEnd();
}
