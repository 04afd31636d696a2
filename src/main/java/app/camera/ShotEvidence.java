/*
 * Validated record of one rendered shot. The constructor rejects incomplete render metadata or
 * non-JPEG bytes with IllegalArgumentException. It then stores a SHA-256 fingerprint of the bytes
 * with their length and frame size.
 */
package app.camera;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ShotEvidence {

  public final int shotIndex;

  public final String sha256Hex;

  public final int byteLength;

  public final int frameWidth;

  public final int frameHeight;

  public final FrozenShotConfig settings;

  public final RenderReport metadata;

  public ShotEvidence(int shotIndex, byte[] imageBytes, RenderReport metadata, FrozenShotConfig settings) {
    // The index must equal the settings' shotType and the JPEG quality must be exactly 100.
    if (metadata == null
        || shotIndex != settings.shotType
        || metadata.outputWidth <= 0
        || metadata.outputHeight <= 0
        || metadata.jpegQuality != 100
        || metadata.evidence == null
        || !JpegChecks.isJpeg(imageBytes)) {
      throw new IllegalArgumentException("G-HALF shot evidence is incomplete");
    }
    this.shotIndex = shotIndex;
    this.metadata = metadata;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hashBytes = digest.digest(imageBytes);
      StringBuilder hex = new StringBuilder(hashBytes.length * 2);
      for (byte b : hashBytes) {
        byte hashByte = b;
        // & 255 turns the signed byte into 0–255, so -1 prints as ff, and the 32 hash bytes give
        // 64 lowercase hex characters.
        hex.append(String.format(Locale.US, "%02x", hashByte & 255));
      }
      sha256Hex = hex.toString();
      this.byteLength = imageBytes.length;
      this.frameWidth = metadata.outputWidth;
      this.frameHeight = metadata.outputHeight;
      this.settings = settings;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }
}
