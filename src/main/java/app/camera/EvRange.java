/*
 * Holds a visibility flag, a scale, and a column and row count, with cellWidth and cellHeight
 * precomputed.
 */
package app.camera;

public final class EvRange {

    public final boolean visible;
    public final float scale;
    public final int columns;
    public final int rows;
    public final float cellWidth;
    public final float cellHeight;

    public EvRange(float scale, int columns, int rows, boolean visible) {
        this.visible = visible;
        this.scale = scale;
        this.columns = columns;
        this.rows = rows;
        // A scale of 1.5 with 4 columns gives a cellWidth of 6.
        cellWidth = columns * scale;
        cellHeight = rows * scale;
    }
}
