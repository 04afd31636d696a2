/*
 * Captures a BundleRecord's four edges and grid settings, plus a hash of the edges, as final
 * fields.
 */
package app.camera;

public final class LayoutSnapshot {
    public final long hash;
    public final long left;
    public final long top;
    public final long right;
    public final long bottom;
    public final int columns;
    public final int rows;
    public final int gap;
    public final int margin;

    public LayoutSnapshot(BundleRecord bundle) {
        // The hash is CameraMediaUtils.saturatedSum over the four edges only, so columns, rows,
        // gap and margin never change it.
        this.hash = CameraMediaUtils.saturatedSum(new long[]{bundle.left, bundle.top, bundle.right, bundle.bottom});
        this.left = bundle.left;
        this.top = bundle.top;
        this.right = bundle.right;
        this.bottom = bundle.bottom;
        this.columns = bundle.columns;
        this.rows = bundle.rows;
        this.gap = bundle.gap;
        this.margin = bundle.margin;
    }
}
