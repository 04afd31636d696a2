package app.camera;

public final class PagedScroller {
    public int itemCount;
    public float cellSize;
    public int columns;
    public float offset;
    public float viewportHeight;

    public final int getEndIndex(int extraRows) {
        // The end row rounds up the offset plus viewportHeight, then adds extraRows. The result is
        // never below the start index and never above itemCount. For example, offset 0, padding 250,
        // cellSize 100 and columns 3 give ceil(2.5) = 3 rows, so index 9.
        int firstVisibleRow = (int) Math.ceil((offset + viewportHeight) / cellSize);
        int endRow = Math.max(0, extraRows) + firstVisibleRow;
        return Math.min(itemCount, Math.max(getStartIndex(0), endRow * columns));
    }

    public final int getStartIndex(int extraRows) {
        // The start row rounds down and backs off by extraRows, but never goes below row 0.
        int startRow = Math.max(0, (int) Math.floor(offset / cellSize) - Math.max(0, extraRows));
        return Math.min(itemCount, startRow * columns);
    }

    public final float getMaxScroll() {
        // Row itemCount rounded up, times row height, minus the visible extent
        return Math.max(0.0f, (itemCount + columns - 1) / columns * cellSize - viewportHeight);
    }

    public final boolean setScroll(float requestedScroll) {
        float clamped = Math.max(0.0f, Math.min(getMaxScroll(), requestedScroll));
        // Moves under 0.01 are ignored and return false, so callers can skip a redraw.
        if (Math.abs(clamped - offset) < 0.01f) {
            return false;
        }
        offset = clamped;
        return true;
    }
}
