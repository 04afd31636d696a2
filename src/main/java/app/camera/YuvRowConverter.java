/*
 * Converts one output row per accept call: each column is sampled through
 * Diagnostics.interpolatePixel, split into Rec. 709 luma and two fixed-point colour differences,
 * optionally blended toward averaged planes, rebuilt as RGB, packed through the converter and
 * written with the sampler's orientation and mirroring. y indexes rowOffsets for the source row
 * and also serves as the output row. Each call allocates its own coords and rgb scratch buffers,
 * while the sampler, matrices, planes and output array are shared by all calls.
 */
package app.camera;

import q2.Diagnostics;
import java.io.IOException;

import app.imaging.ChromaPlanes;
import imaging.ImageSource;

public final class YuvRowConverter implements IoConsumer {
    public final int[] rowOffsets;
    public final int rowCount;
    public final RawImageData sampler;
    public final int[] columnIndices;
    public final double[] matrixA;
    public final double[] matrixB;
    public final double scale;
    public final ImageSource maskPlanes;
    public final double sharpnessR;
    public final double sharpnessB;
    public final RawBitmapProvider converter;
    public final int[] output;
    public final int outputOffset;
    public final int outputStride;

    public YuvRowConverter(int[] rowOffsets, int rowCount, RawImageData sampler, int[] columnIndices, double[] matrixA, double[] matrixB, double scale, ImageSource maskPlanes, double sharpnessR, double sharpnessB, RawBitmapProvider converter, int[] output, int outputOffset, int outputHeightIgnored, int outputStride) {
        this.rowOffsets = rowOffsets;
        this.rowCount = rowCount;
        this.sampler = sampler;
        this.columnIndices = columnIndices;
        this.matrixA = matrixA;
        this.matrixB = matrixB;
        this.scale = scale;
        this.maskPlanes = maskPlanes;
        this.sharpnessR = sharpnessR;
        this.sharpnessB = sharpnessB;
        this.converter = converter;
        this.output = output;
        this.outputOffset = outputOffset;
        this.outputStride = outputStride;
    }

    @Override
    public void accept(int y) throws IOException {
        int baseRow = rowOffsets[y];
        double[] coords = new double[3];
        double[] rgb = new double[3];
        // rowCount bounds x and is passed to writeOriented as the width, so columnIndices needs at
        // least rowCount entries.
        for (int x = 0; x < rowCount; x += 1) {
            int index = columnIndices[x];
            Diagnostics.interpolatePixel(sampler, index, baseRow, matrixA, matrixB, scale, coords, rgb);
            // Rec. 709 luma weights, which sum to 1.
            double y709 = 0.2126d * rgb[0] + 0.7152d * rgb[1] + 0.0722d * rgb[2];
            // The colour differences are held as integers; the division by 16384 further down
            // converts them back, so a difference of 0.25 corresponds to 4096.
            int blueDiff = Diagnostics.toFixed2_14(rgb[2] - y709);
            int redDiff = Diagnostics.toFixed2_14(rgb[0] - y709);
            ImageSource planes = maskPlanes;
            ChromaPlanes chroma = (ChromaPlanes) planes.primaryValue;
            short[] red = (short[]) planes.secondaryValue;
            int width2 = chroma.width;
            int height2 = chroma.height;
            // The first plane pair is blended only when secondaryValue is present, weighted by
            // sharpnessR; the second pair likewise when quaternaryValue is present, weighted by
            // sharpnessB. With neither present the original differences pass through unchanged.
            if (red != null) {
                int redAvg = Diagnostics.averageSample(red, height2, width2, x, y);
                double sharp = sharpnessR;
                blueDiff = Diagnostics.blendFixed(blueDiff, redAvg, Diagnostics.toFixed15(sharp));
                short[] blueRed = (short[]) planes.tertiaryValue;
                int blueAvg = Diagnostics.averageSample(blueRed, height2, width2, x, y);
                redDiff = Diagnostics.blendFixed(redDiff, blueAvg, Diagnostics.toFixed15(sharp));
            }
            short[] blue = (short[]) planes.quaternaryValue;
            if (blue != null) {
                int redBlueAvg = Diagnostics.averageSample(blue, height2, width2, x, y);
                double sharp = sharpnessB;
                blueDiff = Diagnostics.blendFixed(blueDiff, redBlueAvg, Diagnostics.toFixed15(sharp));
                short[] blueBlue = (short[]) planes.tokenBytes;
                int blueBlueAvg = Diagnostics.averageSample(blueBlue, height2, width2, x, y);
                redDiff = Diagnostics.blendFixed(redDiff, blueBlueAvg, Diagnostics.toFixed15(sharp));
            }
            double red709 = y709 + redDiff / 16384.0d;
            double blue709 = y709 + blueDiff / 16384.0d;
            // Green is solved from the luma equation, so the rebuilt pixel keeps luma y709
            // whatever the blending did to the differences; with no blending the original green
            // returns up to fixed-point rounding.
            double green709 = (y709 - 0.2126d * red709 - 0.0722d * blue709) / 0.7152d;
            int color = Diagnostics.packArgb(converter, red709, green709, blue709);
            // Placement uses rowCount as the width and outputStride as the row step, with the
            // sampler's orientation and mirroring applied.
            Diagnostics.writeOriented(output, outputOffset, x, y, rowCount, outputStride, sampler.orientation, sampler.mirrored, color);
        }
    }
}
