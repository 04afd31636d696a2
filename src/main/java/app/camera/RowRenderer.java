/*
 * Renders one output row per accept call. For output row i it takes the source offset offsets[i],
 * and for each of count columns it interpolates the pixel at channels[column] with the weights,
 * scales and gain. It then packs the three resulting components into an ARGB int using settings.
 * writeOriented places that int in output, given the image's orientation, mirroring, count and
 * rowCount.
 */
package app.camera;

import q2.Diagnostics;
import java.io.IOException;

public final class RowRenderer implements IoConsumer {
    public final int[] offsets;
    public final int count;
    public final RawImageData source;
    public final int[] channels;
    public final double[] weights;
    public final double[] scales;
    public final double gain;
    public final RawBitmapProvider settings;
    public final int[] output;
    public final int stride;
    public final int rowCount;

    public RowRenderer(int[] offsets, int count, RawImageData rawImageData, int[] iArr2, double[] dArr, double[] dArr2, double gain, RawBitmapProvider rawRecipeSettings, int[] iArr3, int stride, int i3, int rowCount) {
        this.offsets = offsets;
        this.count = count;
        this.source = rawImageData;
        this.channels = iArr2;
        this.weights = dArr;
        this.scales = dArr2;
        this.gain = gain;
        this.settings = rawRecipeSettings;
        this.output = iArr3;
        this.stride = stride;
        this.rowCount = rowCount;
    }

    @Override
    public final void accept(int i) throws IOException {
        int[] iArr = this.offsets;
        int i2 = iArr[i];
        // Both buffers are local to the call, so calls for different rows share no mutable scratch
        // arrays. interpolatePixel fills them, and the second is read back as the color.
        double[] dArr = new double[3];
        double[] dArr2 = new double[3];
        for (int i3 = 0; i3 < this.count; i3++) {
            RawImageData rawImageData = this.source;
            Diagnostics.interpolatePixel(rawImageData, this.channels[i3], i2, this.weights, this.scales, this.gain, dArr, dArr2);
            int color = Diagnostics.packArgb(this.settings, dArr2[0], dArr2[1], dArr2[2]);
            Diagnostics.writeOriented(this.output, this.stride, i3, i, this.count, this.rowCount, rawImageData.orientation, rawImageData.mirrored, color);
        }
    }
}
