package app.camera.request;

import app.camera.CropGeometry;
import app.geometry.Orientation;

/**
 * A Reference crop request: the output size, the crop geometry over the source, the output's
 * origin (rotation and mirroring; a request is origin-normalized when both are off) and the id of
 * the crop operation that asked for it.
 */
public final class ChromaPlanes {
    public final String operationId;
    public final int width;
    public final int height;
    public final CropGeometry geometry;
    public final Orientation origin;

    public ChromaPlanes(String operationId, int width, int height, CropGeometry geometry, Orientation origin) {
        this.operationId = operationId;
        this.width = width;
        this.height = height;
        this.geometry = geometry;
        this.origin = origin;
    }
}
