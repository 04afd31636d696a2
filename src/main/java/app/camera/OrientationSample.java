/*
 * Immutable value holding one pitch and roll reading together with the timestamp it was taken at.
 */
package app.camera;

/** A timestamped pitch and roll sample. */
public final class OrientationSample
{
	public final long timestamp;
	public final float pitch;
	public final float roll;

	public OrientationSample(long timestamp, float pitch, float roll)
	{
		this.timestamp = timestamp;
		this.pitch = pitch;
		this.roll = roll;
	}
}
