package app.migration;

import app.camera.CameraIdentity;

/**
 * Where one G-HALF shutter's rendered shot goes (GHalfShutterTask -> GhalfCapture.store): its
 * shutter number in the dual-shot pair (1 or 2) and the identity of the pair it belongs to.
 */
public final class ResultSink {
    public final int shotIndex;
    public final CameraIdentity identity;

    public ResultSink(int shotIndex, CameraIdentity identity) {
        if ((shotIndex != 1 && shotIndex != 2) || identity == null) {
            throw new IllegalArgumentException("G-HALF result sink is incomplete");
        }
        this.shotIndex = shotIndex;
        this.identity = identity;
    }
}
