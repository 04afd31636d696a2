package app.editor;

/** One edge point found by ImageOps.findEdgeCandidates: its column x, row y and edge score. */
public final class ScoredCandidate {
    public final double x;
    public final double y;
    public final double score;

    public ScoredCandidate(double x, double y, double score) {
        this.x = x;
        this.y = y;
        this.score = score;
    }
}
