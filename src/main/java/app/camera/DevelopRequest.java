/*
 * Wraps a raw image and derives a RawBufferInfo from it, copying only the width, row stride and
 * pixel stride. Both the source and the derived info are kept as final fields.
 */
package app.camera;

import app.raw.RawBufferInfo;

public final class DevelopRequest {
    public final RawImageData source;
    public final RawBufferInfo converted;

    public DevelopRequest(RawImageData source) {
        this.source = source;
        RawBufferInfo info = new RawBufferInfo();
        info.width = source.width;
        info.rowStride = source.rowStride;
        info.pixelStride = source.pixelStride;
        // The values read below are unused; missing metadata fails here.
        source.cfaPattern.name();
        int sensorLeft = source.sensorArea.left;
        int activeLeft = source.postDistortionCrop.left;
        float[] blackLevels = source.blackLevels;
        float black0 = blackLevels[0];
        float black1 = blackLevels[1];
        float black2 = blackLevels[2];
        // Reading index 3 means the source must carry at least four black levels, or construction
        // throws ArrayIndexOutOfBoundsException.
        float black3 = blackLevels[3];
        converted = info;
    }
}
