/*
 * Sharpens an ARGB image one row at a time. Each pixel's red, green and blue channels are pushed
 * away from a weighted average of the pixel and its four neighbours, scaled by contrast. It reads
 * only from colors and writes only to contrastLevel, so rows touch separate output entries when
 * the two arrays differ.
 */
package app.camera;

import q2.Diagnostics;
import android.graphics.Color;

public final class PixelRowFilter implements IoConsumer {
	public final int canvasWidth;
	public final int[] colors;
	public final double contrast;
	public final int[] contrastLevel;

	public PixelRowFilter(int width, int[] colors, double clamped, int[] output) {
		canvasWidth = width;
		this.colors = colors;
		// The constructor argument named clamped is stored as the sharpening amount in contrast.
		contrast = clamped;
		contrastLevel = output;
	}

	// Sharpens one row: pushes each channel away from a center-weighted cross blur, clamped to 0..255.
	@Override
	public final void accept(int value) {
		// Columns 0 and width-1 are skipped because they lack a left or right neighbour, so their
		// output entries are left as they were.
		for (int i = 1; i < canvasWidth - 1; i++) {
			// value is the row index, and sampleIndex - canvasWidth and sampleIndex + canvasWidth
			// read the rows above and below. The row must therefore be in 1..height-2, or the
			// index leaves the array.
			int sampleIndex = value * canvasWidth + i;
			int current = colors[sampleIndex];
			// The centre counts twice in a divisor of 6, with integer division. For example,
			// neighbours 100, 100, 100, 100 and centre 160 give (400 + 320) / 6 = 120.
			int blurredRed = (Diagnostics.extractByte(colors[sampleIndex - 1], 16) + Diagnostics.extractByte(colors[sampleIndex + 1], 16)
					+ Diagnostics.extractByte(colors[sampleIndex - canvasWidth], 16) + Diagnostics.extractByte(colors[sampleIndex + canvasWidth], 16)
					+ Diagnostics.extractByte(current, 16) * 2) / 6;
			int blurredGreen = (Diagnostics.extractByte(colors[sampleIndex - 1], 8) + Diagnostics.extractByte(colors[sampleIndex + 1], 8)
					+ Diagnostics.extractByte(colors[sampleIndex - canvasWidth], 8) + Diagnostics.extractByte(colors[sampleIndex + canvasWidth], 8)
					+ Diagnostics.extractByte(current, 8) * 2) / 6;
			int blurredBlue = (Diagnostics.extractByte(colors[sampleIndex - 1], 0) + Diagnostics.extractByte(colors[sampleIndex + 1], 0)
					+ Diagnostics.extractByte(colors[sampleIndex - canvasWidth], 0) + Diagnostics.extractByte(colors[sampleIndex + canvasWidth], 0)
					+ Diagnostics.extractByte(current, 0) * 2) / 6;
			// Continuing the example with contrast 0.5: 160 + (160 - 120) * 0.5 = 180, so a pixel
			// brighter than its surroundings gets brighter.
			double redValue = Diagnostics.extractByte(current, 16) + (Diagnostics.extractByte(current, 16) - blurredRed) * contrast;
			// A non-finite result becomes 0, and any other result is rounded and clamped. For
			// example, 300.4 becomes 255 and -12 becomes 0.
			int red = Double.isFinite(redValue) ? Math.max(0, Math.min(255, (int) Math.round(redValue))) : 0;
			double greenValue = Diagnostics.extractByte(current, 8) + (Diagnostics.extractByte(current, 8) - blurredGreen) * contrast;
			int green = Double.isFinite(greenValue) ? Math.max(0, Math.min(255, (int) Math.round(greenValue))) : 0;
			double blueValue = Diagnostics.extractByte(current, 0) + (Diagnostics.extractByte(current, 0) - blurredBlue) * contrast;
			int blue = Double.isFinite(blueValue) ? Math.max(0, Math.min(255, (int) Math.round(blueValue))) : 0;
			// Alpha is forced to 255, so any transparency in the input is dropped.
			contrastLevel[sampleIndex] = Color.argb(255, red, green, blue);
		}
	}
}
