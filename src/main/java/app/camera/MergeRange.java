/*
 * Holds a line's slope (lower) and intercept (upper) plus a mutable ratio, built through four
 * constructors that differ in how they check or clean their inputs.
 */
package app.camera;

import app.editor.ScoredCandidate;

public final class MergeRange {
    public final double lower;
    public final double upper;
    public double ratio;

    public MergeRange(double lower, double upper, double ratio, boolean ignored) {
        this.lower = lower;
        this.upper = upper;
        this.ratio = ratio;
    }

    /**
     * Returns the vertical gap between the candidate and the line y = lower * x + upper; first =
     * false swaps the candidate's x and y. With lower 2, upper 1 and a candidate at (3, 8), the
     * gap is |8 - 7| = 1.
     */
    public double distance(ScoredCandidate c, boolean first) {
        double x = first ? c.x : c.y;
        double y = first ? c.y : c.x;
        return Math.abs(y - (lower * x + upper));
    }

    public MergeRange(double optional1, double lower, double upper, double ratio) {
        this.lower = lower;
        this.upper = upper;
        this.ratio = ratio;
    }

    // Mode 5 keeps the raw values; any other mode sanitizes and clamps them.
    public MergeRange(double lower, double upper, int mode) {
        // Outside mode 5, a NaN lower becomes 0.0 and an upper of 5.0 is clamped to 3.0, giving
        // ratio 3.0; mode 5 leaves ratio at its default 0.0.
        switch (mode) {
            case 5:
                this.lower = lower;
                this.upper = upper;
                return;
            default:
                this.lower = Double.isFinite(lower) ? lower : 0.0;
                final double finiteUpper = Double.isFinite(upper) ? upper : 0.0;
                this.upper = Double.isFinite(finiteUpper)
                        ? Math.max(-3.0, Math.min(3.0, finiteUpper)) : -3.0;
                this.ratio = this.lower + this.upper;
                return;
        }
    }

    public MergeRange(double lower, double upper, double ratio) {
        ReferenceCatalog.requireFinite(lower, "merge lower");
        this.lower = lower;
        ReferenceCatalog.requireFinite(upper, "merge upper");
        this.upper = upper;
        ReferenceCatalog.requireFinite(ratio, "merge ratio");
        this.ratio = ratio;
        // The range is inclusive, so a ratio of 1.0 is accepted and 1.01 throws.
        if (this.ratio < 0 || this.ratio > 1) {
            throw new IllegalArgumentException("Reference merge ratio is outside [0, 1]");
        }
    }
}
