/*
 * Pairs encoded image bytes with the render report produced alongside them.
 */
package app.camera;

public final class EncodedPhoto {
  public final byte[] bytes;
  public final RenderReport result;

  public EncodedPhoto(byte[] bytes, RenderReport result) {
    this.bytes = bytes;
    this.result = result;
  }
}
