/*
 * Immutable layout settings that normalize their inputs on construction, so later readers can use
 * them without further checks.
 */
package app.editor;

public final class LayoutOptions {
    public final boolean enabled;
    public final String mode;
    public final String filter;
    public final int maxCount;
    public final double spacing;
    public final double jitter;
    public final boolean smooth;

    public LayoutOptions(
        boolean enabled,
        String mode,
        String statusFilter,
        String filter,
        int maxCount,
        double spacing,
        double jitter,
        boolean smooth
    ) {
        this.enabled = enabled;
        // A null mode becomes smartGrid.
        this.mode = mode == null ? "smartGrid" : mode;
        // The value "all" is stored as null, so a null filter means no filtering.
        this.filter = "all".equals(filter) ? null : filter;
        // Negative counts become 0.
        this.maxCount = Math.max(0, maxCount);
        // Spacing is clamped to 0…0.16 and jitter below to 0…0.09; for example, a spacing of 0.3
        // is stored as 0.16.
        this.spacing = Math.max(0.0, Math.min(0.16, spacing));
        this.jitter = Math.max(0.0, Math.min(0.09, jitter));
        this.smooth = smooth;
    }
}
