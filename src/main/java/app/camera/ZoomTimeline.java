/*
 * Fixed-length zoom timeline at 30 frames per second whose sample count depends on the mode;
 * sampleAt maps a frame index to a zoom level and time offset.
 */
package app.camera;

import app.camera.mapping.ButtonIdMapper;

public final class ZoomTimeline {
    private static final int WIDE_SAMPLES = 40;

    public final int mode;

    public final int sampleCount;

    public final long durationMicros;

    public final int frameCount;

    public ZoomTimeline(int mode) {
        // Maps the 0-based mode argument onto its 1-based mode value.
        for (int value : ButtonIdMapper.values(2)) {
            if (ButtonIdMapper.ordinal(value) == mode) {
                this.mode = value;
                int samples;
                if (this.mode != 1) {
                    if (this.mode != 2) {
                        throw null;
                    }
                    samples = 80;
                } else {
                    samples = WIDE_SAMPLES;
                }
                sampleCount = samples;

                // Each sample lasts 130000 µs: mode value 1 gives 40 samples, 5,200,000 µs and
                // round(5.2 × 30) = 156 frames; mode value 2 gives 80 samples and 312 frames.
                durationMicros = samples * 130000L;

                frameCount = (int) Math.round(durationMicros / 1E06 * 30.0);
                return;
            }
        }
        throw new IllegalArgumentException("M3D zoom mode must be 0 or 1");
    }

    public OutputLimits sampleAt(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= frameCount) {
            return null;
        }

        // One 130 ms sample spans 3.9 frames at 30 fps, so frame 155 maps to sample 39; the min
        // caps it at the last sample.
        int zoomIndex =
                Math.min(
                        sampleCount - 1,
                        (int) (1000L * frameIndex / 3900L));
        int zoomLevel = ZoomTables.zoomSequence[zoomIndex % 4];
        long offsetMicros = (long) frameIndex * 1_000_000L / 30L;
        float zoomFactor = ZoomTables.zoomFactors[zoomLevel];
        OutputLimits sample = new OutputLimits();
        // The offset from the start (frame 30 gives 1,000,000 µs) goes into maxPixels and the zoom
        // level into maxSide.
        sample.maxPixels = offsetMicros;
        sample.maxSide = zoomLevel;
        return sample;
    }
}
