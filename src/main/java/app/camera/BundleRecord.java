package app.camera;

/**
 * What the library and the app's temporary files take: bytes and file counts of photos, videos,
 * negatives and temporary files, their total, and fingerprints of the library and temporary
 * contents (so a deletion confirmed later can tell whether they changed). The storage view reads
 * the same values positionally: left/top/right/bottom are the four byte sizes and
 * columns/rows/gap/margin the four counts.
 */
public final class BundleRecord {
    public final long photoBytes;
    public final long videoBytes;
    public final long negativeBytes;
    public final long temporaryBytes;
    public final int photoCount;
    public final int videoCount;
    public final int negativeCount;
    public final int temporaryFileCount;
    public final long totalBytes;
    public final String libraryFingerprint;
    public final String temporaryFingerprint;
    public final long left;
    public final long top;
    public final long right;
    public final long bottom;
    public final int columns;
    public final int rows;
    public final int gap;
    public final int margin;

    public BundleRecord(long photoBytes, long videoBytes, long negativeBytes, long temporaryBytes, int photoCount,
            int videoCount, int negativeCount, int temporaryFileCount, String libraryFingerprint,
            String temporaryFingerprint) {
        this.photoBytes = photoBytes;
        this.videoBytes = videoBytes;
        this.negativeBytes = negativeBytes;
        this.temporaryBytes = temporaryBytes;
        this.photoCount = photoCount;
        this.videoCount = videoCount;
        this.negativeCount = negativeCount;
        this.temporaryFileCount = temporaryFileCount;
        this.totalBytes = photoBytes + videoBytes + negativeBytes + temporaryBytes;
        this.libraryFingerprint = libraryFingerprint;
        this.temporaryFingerprint = temporaryFingerprint;
        this.left = photoBytes;
        this.top = videoBytes;
        this.right = negativeBytes;
        this.bottom = temporaryBytes;
        this.columns = photoCount;
        this.rows = videoCount;
        this.gap = negativeCount;
        this.margin = temporaryFileCount;
    }
}
