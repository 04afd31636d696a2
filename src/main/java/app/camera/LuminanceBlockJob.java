/*
 * Averages interpolated pixels over 2x2 blocks, one block row per accept call, and writes each
 * block's luma and its blue and red differences from that luma to the output planes. A call writes
 * only its own row's blockCols slots.
 */
package app.camera;

import q2.Diagnostics;
import app.imaging.ChromaPlanes;

/** Deterministically folds per-pixel luminance and chroma residuals into 2x2 blocks. */
public final class LuminanceBlockJob implements IoConsumer {
	/**
	 * rowIndex and colIndex need an entry for every y below height and every x below width,
	 * because accept looks each one up to find the pixel to sample.
	 */
	public LuminanceBlockJob(int height, int blockCols, int width, int[] rowIndex, RawImageData rawImageData, int[] iArr2, double[] dArr, double[] dArr2, double scale, ChromaPlanes chromaPlanes) {
		this.height = height;
		this.blockCols = blockCols;
		this.width = width;
		this.rowIndex = rowIndex;
		this.sampler = rawImageData;
		this.colIndex = iArr2;
		this.weights = dArr;
		this.offsets = dArr2;
		this.scale = scale;
		this.output = chromaPlanes;
	}

	@Override
	public final void accept(int value) {
		double[] dArr = new double[3];
		double[] dArr2 = new double[3];
		int startY = value << 1;
		// Clamping lets the last block row be one pixel tall: height 5 and value 2 give startY 4
		// and endY 5, so only row 4 is read.
		int endY = Math.min(this.height, startY + 2);
		for (int i = 0; i < this.blockCols; i++) {
			int startX = i << 1;
			int endX = Math.min(this.width, startX + 2);
			double redSum = 0.0D;
			double greenSum = 0.0D;
			double blueSum = 0.0D;
			int pixelCount = 0;
			for (int y = startY; y < endY; y++) {
				int pixelY = this.rowIndex[y];
				for (int x = startX; x < endX; x++) {
					int pixelX = this.colIndex[x];
					Diagnostics.interpolatePixel(this.sampler, pixelX, pixelY, this.weights, this.offsets, this.scale, dArr, dArr2);
					double red = dArr2[0];
					redSum += red;
					greenSum += dArr2[1];
					blueSum += dArr2[2];
					pixelCount++;
				}
			}
			double averageRed = redSum / pixelCount;
			double averageGreen = greenSum / pixelCount;
			double averageBlue = blueSum / pixelCount;
			// The weights sum to 1.0, so equal channels give a luma equal to them and zero colour
			// differences.
			double luminance = (averageBlue * 0.0722D) + ((averageGreen * 0.7152D) + (averageRed * 0.2126D));
			int blockIndex = (this.blockCols * value) + i;
			((char[]) this.output.luma)[blockIndex] = packUnsignedLinear(luminance);
			((short[]) this.output.cb)[blockIndex] = Diagnostics.toFixed2_14(averageBlue - luminance);
			((short[]) this.output.cr)[blockIndex] = Diagnostics.toFixed2_14(averageRed - luminance);
		}
	}

	/**
	 * Unsigned fixed point with 14 fractional bits, so 1.0 gives 16384. NaN, both infinities and
	 * values at or below zero give 0, and 65535/16384 or more saturates at 65535.
	 */
	public static char packUnsignedLinear(double d) {
		if (!Double.isFinite(d) || d <= 0.0d) {
			return (char) 0;
		}
		if (d >= 3.99993896484375d) {
			return (char) 65535;
		}
		return (char) Math.round(d * 16384.0d);
	}

	public final int blockCols;
	public final ChromaPlanes output;
	public final double scale;
	public final double[] offsets;
	public final RawImageData sampler;
	public final int height;
	public final int[] rowIndex;
	public final int[] colIndex;
	public final double[] weights;
	public final int width;
}
