package studio;

/**
 * What one studio export did (StudioExporter.export), read by the result task on the UI thread.
 * Of totalCount photos, exportedCount were rendered and stored, skippedCount failed and were left
 * out. A project of several output photos is a tiled export of tileCount photos.
 */
public final class ExportSummary {
    /** At least one photo was exported. */
    public final boolean succeeded;
    /**
     * 1 when nothing was exported (the result shows the failure text) or when some exported photo
     * did not reach the system Photos library; else 0.
     */
    public final int failureKind;
    public final boolean tiled;
    public final int totalCount;
    public final int exportedCount;
    public final int skippedCount;
    public final int tileCount;

    public ExportSummary(int totalCount, int exportedCount, int skippedCount, boolean libraryOnly, int tileCount) {
        this.totalCount = totalCount;
        this.exportedCount = exportedCount;
        this.skippedCount = skippedCount;
        this.tileCount = tileCount;
        this.tiled = tileCount > 1;
        this.succeeded = exportedCount > 0;
        this.failureKind = libraryOnly || !succeeded ? 1 : 0;
    }
}
