package app.camera;

/**
 * Tables of the M3D zoom timeline. Each sample shows one of the three depth-offset frames that
 * DepthGpuRenderer renders; the sequence swings back and forth over them (left, middle, right,
 * middle), so the picture rocks without a jump when the four-sample cycle starts again.
 */
public final class ZoomTables {
    /** Offset frame shown by each sample of the four-sample cycle. */
    public static final int[] zoomSequence = {0, 1, 2, 1};

    /** Horizontal offset of each frame, the same factors the renderer draws them with. */
    public static final float[] zoomFactors = CameraMediaUtils.factors;

    private ZoomTables() {
    }
}
