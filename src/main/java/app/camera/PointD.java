/*
 * Immutable pair of double coordinates, horizontal and vertical.
 */
package app.camera;

public final class PointD {
	public final double horizontal;
	public final double vertical;

	public PointD(double x, double y) {
		this.horizontal = x;
		this.vertical = y;
	}
}
