/*
 * Immutable pair of an int code and a String label.
 */
package app.camera;

public final class TaggedValue {
  public TaggedValue(int code, String label) {
    super();
      this.code = code;
      this.label = label;
  }
  public final int code;
  public final String label;
}
