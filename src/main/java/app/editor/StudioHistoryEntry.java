/*
 * An immutable history record of one studio project. The constructor validates each field in turn
 * and throws IllegalArgumentException at the first failure, so a built instance only holds values
 * that passed every check.
 */
package app.editor;

public final class StudioHistoryEntry {
  /**
   * Upper bound for sourceCount, which must lie in 1..30.
   */
  private static final int MAX_SOURCES = 30;
  public final String projectId;
  public final String launchSource;
  public final String quickAction;
  public final String sourcePath;
  public final String sourceSha256;
  public final int sourceCount;
  public final long createdAt;
  public final long updatedAt;

  public StudioHistoryEntry(String projectId, String launchSource, String quickAction,
      String sourcePath, String sourceSha256, int sourceCount, long createdAt, long updatedAt) {
    ProjectStore.requireBoundedText(512, projectId, "projectId");
    this.projectId = projectId;
    // Only these two launch sources are accepted; null or any other value throws.
    if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
      throw new IllegalArgumentException("launchSource is invalid");
    }
    this.launchSource = launchSource;
    ProjectStore.requireBoundedText(64, quickAction, "quickAction");
    this.quickAction = quickAction;
    ProjectStore.requireBoundedText(4096, sourcePath, "sourcePath");
    this.sourcePath = sourcePath;
    ProjectStore.requireBoundedText(64, sourceSha256, "sourceSha256");
    this.sourceSha256 = sourceSha256;
    // After the 64-character bound, the hash must also be exactly 64 lowercase hex characters.
    if (!this.sourceSha256.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("sourceSha256 is invalid");
    }
    if (sourceCount < 1 || sourceCount > MAX_SOURCES) {
      throw new IllegalArgumentException("sourceCount is invalid");
    }
    // createdAt must be positive; updatedAt may equal createdAt but not precede it.
    if (createdAt <= 0 || updatedAt < createdAt) {
      throw new IllegalArgumentException("Image Studio history timestamp is invalid");
    }
    // quickAction must name an item known to ToolboxCatalog, otherwise the entry is rejected.
    if (ToolboxCatalog.findItem(this.quickAction) == null) {
      throw new IllegalArgumentException("History tool has no Android execution backend");
    }
    // These fields are assigned only after every check has passed.
    this.sourceCount = sourceCount;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }
}
