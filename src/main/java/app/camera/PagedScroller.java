package app.camera;

public final class PagedScroller {
    public int count;
    public float itemSize;
    public int span;
    public float scrollOffset;
    public float tailPadding;

    public final int getEndIndex(int extraRows) {
        // The end row rounds up the offset plus tailPadding, then adds extraRows. The result is
        // never below the start index and never above count. For example, offset 0, padding 250,
        // itemSize 100 and span 3 give ceil(2.5) = 3 rows, so index 9.
        int firstVisibleRow = (int) Math.ceil((scrollOffset + tailPadding) / itemSize);
        int endRow = Math.max(0, extraRows) + firstVisibleRow;
        return Math.min(count, Math.max(getStartIndex(0), endRow * span));
    }

    public final int getStartIndex(int extraRows) {
        // The start row rounds down and backs off by extraRows, but never goes below row 0.
        int startRow = Math.max(0, (int) Math.floor(scrollOffset / itemSize) - Math.max(0, extraRows));
        return Math.min(count, startRow * span);
    }

    public final float getMaxScroll() {
        // Row count rounded up, times row height, minus the visible extent
        return Math.max(0.0f, (count + span - 1) / span * itemSize - tailPadding);
    }

    public final boolean setScroll(float requestedScroll) {
        float clamped = Math.max(0.0f, Math.min(getMaxScroll(), requestedScroll));
        // Moves under 0.01 are ignored and return false, so callers can skip a redraw.
        if (Math.abs(clamped - scrollOffset) < 0.01f) {
            return false;
        }
        scrollOffset = clamped;
        return true;
    }
}
