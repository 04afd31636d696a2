package app.result;

/**
 * What an imported migration archive added to the library: new photos, negatives (videos), colour
 * profiles (presets) and film roll projects, and how many payload items were skipped as
 * duplicates. kind tells the outcome (5: the archive was committed).
 */
public final class MigrationResult {
    public final int photoCount;
    public final int videoCount;
    public final int presetCount;
    public final int projectCount;
    public final int skippedCount;
    public final int kind;

    public MigrationResult(int photoCount, int videoCount, int presetCount, int projectCount,
            int skippedCount, int kind) {
        this.photoCount = photoCount;
        this.videoCount = videoCount;
        this.presetCount = presetCount;
        this.projectCount = projectCount;
        this.skippedCount = skippedCount;
        this.kind = kind;
    }
}
