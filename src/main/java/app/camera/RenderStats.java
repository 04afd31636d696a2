/*
 * Records image size, a timing and a byte count, clamping each to be non-negative, and toReport
 * copies the four values under fixed keys into a new I1.t_2.
 */
package app.camera;

public final class RenderStats {
	public final long identityNanos;
	public final long rgbaBytes;
	public final int width;
	public final int height;

	public RenderStats(int width, int height, long identityNanos, long rgbaBytes) {
		// Negative inputs become zero. For example, a width of -5 is stored as 0, so reports never
		// show negative values.
		this.identityNanos = Math.max(0L, identityNanos);
		this.rgbaBytes = Math.max(0L, rgbaBytes);
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
	}

	public final I1.t_2 toReport() {
		I1.t_2 report = new I1.t_2();
		report.put("normalizedRgbaIdentityNanos", identityNanos);
		report.put("normalizedRgbaBytes", rgbaBytes);
		report.put("width", width);
		report.put("height", height);
		return report;
	}
}
