/*
 * Clamps white-balance values into fixed ranges: temperature to 2000–10000 and tint to -150–150,
 * with non-finite input falling to the lower bound. So 12000 becomes 10000 and a NaN temperature
 * becomes 2000.
 */
package app.camera;

public final class WhiteBalanceSettings {
	public final boolean autoWhiteBalance;
	public final double temperature;
	public final double tint;

	public WhiteBalanceSettings(double temperature, double tint, boolean autoWhiteBalance) {
		this.autoWhiteBalance = autoWhiteBalance;
		if (Double.isFinite(temperature)) temperature = Math.max(2000.0, Math.min(10000.0, temperature));
		else temperature = 2000.0;
		this.temperature = temperature;
		if (Double.isFinite(tint)) tint = Math.max(-150.0, Math.min(150.0, tint));
		else tint = -150.0;
		this.tint = tint;
	}
}
