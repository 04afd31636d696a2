/*
 * An immutable record of one source image, validated on construction. The id is checked by
 * OutputBatchProject.validateId. The path must not be blank, the hash must be 64 lowercase hex
 * characters, and both dimensions must be at least 1. The first failing check throws
 * IllegalArgumentException, and a null note is stored as "".
 */
package app.editor;

public final class SourceImage {
  public final String sourceId;
  public final String sourcePath;
  public final String sha256;
  public final int width;
  public final int height;
  public final String note;

  public SourceImage(int width, int height, String sourceId, String sourcePath, String sha256, String note) {
    OutputBatchProject.validateId(sourceId, "source id");
    this.sourceId = sourceId;
    if (sourcePath == null || sourcePath.trim().isEmpty()) {
      throw new IllegalArgumentException("source path is invalid");
    }
    this.sourcePath = sourcePath;
    // Uppercase hex digits are rejected, so the hash must already be lowercase.
    if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("sha256 is invalid");
    }
    this.sha256 = sha256;
    if (width < 1 || height < 1) {
      throw new IllegalArgumentException("source dimensions are invalid");
    }
    this.width = width;
    this.height = height;
    this.note = note == null ? "" : note;
  }
}
