package app.depth;

import app.camera.Dimensions;

/**
 * How an M3D (depth) capture can run on this camera: supported with its backend and the JPEG and
 * DEPTH16 sizes to pair, or not supported with a reason key ("d3d_...") that the screen turns into
 * a message. A failed depth session is reported the same way.
 */
public final class DepthPlan {
    public final boolean supported;
    public final String backend;
    public final String reason;
    public final Dimensions jpegSize;
    public final Dimensions depthSize;

    public DepthPlan(boolean supported, String backend, String reason, Dimensions jpegSize, Dimensions depthSize) {
        this.supported = supported;
        this.backend = backend;
        this.reason = reason;
        this.jpegSize = jpegSize;
        this.depthSize = depthSize;
    }
}
