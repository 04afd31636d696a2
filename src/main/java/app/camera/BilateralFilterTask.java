/*
 * Smooths two 16-bit chroma planes, a and b, along one axis while keeping edges, using a separate
 * luma plane as the guide. accept(y) filters one row: it reads every sample from the input arrays
 * and writes each result to the same index in the output arrays. All planes are row-major and take
 * their width and height from the guide. Results go to separate arrays, so if an output array were
 * also its input array, later pixels in the row would read values that were already filtered.
 */
package app.camera;

import q2.Diagnostics;
import app.imaging.ChromaPlanes;

public final class BilateralFilterTask implements IoConsumer {
    public final short[] aInput;
    public final ChromaPlanes guideGrid;
    public final short[] bInput;
    public final short[] bOutput;
    public final int radius;
    public final boolean horizontal;
    public final short[] aOutput;

    public BilateralFilterTask(ChromaPlanes guideGrid, short[] aInput, short[] bInput, int radius, boolean horizontal,
                               short[] aOutput, short[] bOutput) {
        this.guideGrid = guideGrid;
        this.aInput = aInput;
        this.bInput = bInput;
        this.radius = radius;
        this.horizontal = horizontal;
        this.aOutput = aOutput;
        this.bOutput = bOutput;
    }

    @Override
    public final void accept(int y) {
        ChromaPlanes guideGrid = this.guideGrid;
        short[] aInput = this.aInput;
        short[] bInput = this.bInput;
        int width = guideGrid.width;
        int height = guideGrid.height;
        int radius = this.radius;
        boolean horizontal = this.horizontal;
        short[] aOutput = this.aOutput;
        // The guide luma is read as char, so its samples are unsigned values from 0 to 65535.
        char[] guideData = (char[]) guideGrid.luma;
        short[] bOutput = this.bOutput;
        for (int x = 0; x < width; ++x) {
            int index = y * width + x;
            int centerLuma = guideData[index];
            int centerA = aInput[index];
            int centerB = bInput[index];
            long aSum = 0L;
            long bSum = 0L;
            long weightSum = 0L;
            for (int offset = -radius; offset <= radius; ++offset) {
                int sampleX = horizontal ? x + offset : x;
                int sampleY = horizontal ? y : y + offset;
                // Samples outside the image are skipped rather than padded, so edge pixels average
                // over fewer taps and the division by weightSum renormalizes them.
                if (sampleX < 0 || sampleX >= width || sampleY < 0 || sampleY >= height) {
                    continue;
                }
                int sampleIndex = sampleY * width + sampleX;
                int lumaDistance = Math.abs(guideData[sampleIndex] - centerLuma);
                int chromaDistance = Math.max(Math.abs(aInput[sampleIndex] - centerA),
                        Math.abs(bInput[sampleIndex] - centerB));
                // Weight = range similarity (falls off with luma/chroma distance) times a triangular spatial term.
                long spatialDistance = radius + 1 - Math.abs(offset);
                // 512 squared sets where similarity halves: a combined distance of 512 gives a
                // range of 524288 and a similarity of 16384, half the 32768 that a distance of 0
                // gets.
                long similarityDenominator = 512L * 512L;
                long rangeDistance = lumaDistance + chromaDistance;
                long range = rangeDistance * rangeDistance + similarityDenominator;
                // Rounded fixed-point form of 2^15 * 512^2 / (d^2 + 512^2); for d = 0 this is
                // (131072 + 8589934592) / 262144 = 32768.
                int similarity = (int) ((range / 2L + (similarityDenominator << 15L)) / range);
                // With radius 2, offsets 0, ±1 and ±2 get spatial terms 9, 4 and 1, so a centre
                // sample at distance 0 weighs 32768 * 9 = 294912.
                long weight = similarity * (spatialDistance * spatialDistance);
                aSum += aInput[sampleIndex] * weight;
                bSum += bInput[sampleIndex] * weight;
                weightSum += weight;
            }
            // When radius is at least 0, the centre sample is always in bounds and has a positive
            // weight, so weightSum is positive here.
            aOutput[index] = (short) Diagnostics.roundedDivide(aSum, weightSum);
            bOutput[index] = (short) Diagnostics.roundedDivide(bSum, weightSum);
        }
    }
}
