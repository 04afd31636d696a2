/*
 * Immutable option: key is the decimal string of the key raised to at least 1, so 0 becomes "1".
 */
package app.camera;

public final class ValueOption {
  public final float scale, offset;
  public final String key, text;

  public ValueOption(int key, float scale, float offset, String text) {
    this.scale = scale;
    this.offset = CameraMediaUtils.positiveOrOne(offset);
    this.key = Integer.toString(Math.max(1, key));
    this.text = text;
  }
}
