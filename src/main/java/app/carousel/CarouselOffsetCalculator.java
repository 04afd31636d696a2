/*
 * Reports a CarouselLayoutManager's extents to FlushCallback in one of two layouts chosen by mode.
 * Mode 0 reports the full height and insets start and end by the left and right padding. Any other
 * mode subtracts bottom padding from the height, uses top padding as end padding, and sets start
 * padding to the full width in right-to-left layout.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.common.FlushCallback;
import app.compat.LibraryMembers;

public final class CarouselOffsetCalculator extends FlushCallback {

    public final int mode;
    public final CarouselLayoutManager layoutManager;

    public CarouselOffsetCalculator(final CarouselLayoutManager layoutManager, final int mode) {
        // The superclass receives 0 for mode 1 and 1 for every other mode, mode 0 included.
        super(mode == 1 ? 0 : 1);
        this.mode = mode;
        this.layoutManager = layoutManager;
    }


    @Override
    public int getScrollRange() {
        return switch (mode) {
            case 0 -> layoutManager.getHeight();
            default -> layoutManager.getHeight() - layoutManager.getPaddingBottom();
        };
    }

    @Override
    public int getStartOffset() {
        return switch (mode) {
            case 0 -> layoutManager.getPaddingLeft();
            default -> 0;
        };
    }

    @Override
    public int getEndOffset() {
        return switch (mode) {
            // Example: width 1080 with right padding 40 gives 1040.
            case 0 -> layoutManager.getWidth() - layoutManager.getPaddingRight();
            default -> layoutManager.getWidth();
        };
    }

    @Override
    public int getPaddingStart() {
        return switch (mode) {
            case 0 -> 0;
            default -> (Boolean) LibraryMembers.call(layoutManager, CarouselLayoutManager.class, "isLayoutRtl", new Class<?>[0]) ? layoutManager.getWidth() : 0;
        };
    }

    @Override
    public int getPaddingEnd() {
        return switch (mode) {
            case 0 -> 0;
            default -> layoutManager.getPaddingTop();
        };
    }
}
