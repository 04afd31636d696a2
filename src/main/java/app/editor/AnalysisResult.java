package app.editor;

/** Analysis rows together with the workspace they belong to. */
public final class AnalysisResult {
    public final ImageStudioWorkspace source;
    public final float[] rows;

    /**
     * Rejects null rows and copies them, so later writes to the caller's array do not change this
     * result. source is not checked.
     */
    public AnalysisResult(ImageStudioWorkspace source, float[] yunetRows) {
        this.source = source;
        if (yunetRows == null) throw new NullPointerException("analysis/yunetRows");
        this.rows = yunetRows.clone();
    }
}
