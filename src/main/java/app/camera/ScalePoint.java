/*
 * Immutable pair of horizontal and vertical scale factors tied to an anchor rectangle.
 */
package app.camera;

public final class ScalePoint {
  public final RectSpec anchor;
  public final float scaleX;
  public final float scaleY;

  public ScalePoint(float scaleX, float scaleY, RectSpec anchor) {
    this.anchor = anchor;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
}
