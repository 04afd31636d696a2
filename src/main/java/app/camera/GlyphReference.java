/*
 * Checks and stores the bundle path and pixel size of a reference glyph and computes width over
 * height once. The constructor throws IOException on a blank character or path or a non-positive
 * size; the character is checked but not kept.
 */
package app.camera;

import java.io.IOException;

public final class GlyphReference {
  public final String bundlePath;
  public final int width;
  public final int height;
  public final double aspectRatio;

  public GlyphReference(String character, String resourcePath, int width, int height)
      throws IOException {
    Fingerprints.requireNonBlank(character, "glyph character");
    Fingerprints.requireNonBlank(resourcePath, "glyph bundle path");
    bundlePath = resourcePath;
    if (width <= 0 || height <= 0) {
      throw new IOException(
          "Reference date glyph dimensions must be positive");
    }
    this.width = width;
    this.height = height;
    // The cast to double avoids integer division, so 30 by 40 gives 0.75 and not 0.
    double ratio = width / (double) height;
    Fingerprints.requirePositive(ratio, "glyph aspect ratio");
    aspectRatio = ratio;
  }
}
