/*
 * Validates and normalizes the inputs for one rendering pipeline run before storing them in final
 * fields. The checks run in a fixed sequence and the first failing one throws, so a caller sees
 * one problem per attempt. Border and date format are canonicalized, so choices that differ only
 * in case or surrounding spaces are stored as the same string.
 */
package app.camera;

import java.util.Locale;

public final class PipelineSettings {
    public final double sceneEV;
    public final Boolean flashFired;
    public final Double colorTemperature;
    public final Double shadowGrayLift;
    public final HistogramMetrics sourceHistogram;
    public final HistogramMetrics postLutHistogram;
    public final String border;
    public final String dateFormat;
    public final int blackMistGrade;
    public final boolean enabled;

    public PipelineSettings(final double sceneEV, final Boolean flashFired, final Double colorTemperature, final Double shadowGrayLift, final HistogramMetrics sourceHistogram, final HistogramMetrics postLutHistogram, final String border, final String dateFormat, final int blackMistGrade, final boolean enabled) {
        ReferenceCatalog.requireFinite(sceneEV, "pipeline SceneEV");
        this.sceneEV = sceneEV;
        // flashFired must be given explicitly; null is rejected rather than read as false.
        if (flashFired != null) {
            this.flashFired = flashFired;
            this.colorTemperature = ReferenceCatalog.requireFiniteBoxed(colorTemperature, "color-matrix temperature");
            this.shadowGrayLift = ReferenceCatalog.requireFiniteBoxed(shadowGrayLift, "shadow gray-lift signal");
            // A missing histogram is allowed, but one that is present must report valid.
            if (sourceHistogram == null || sourceHistogram.valid) {
                if (postLutHistogram == null || postLutHistogram.valid) {
                    this.sourceHistogram = sourceHistogram;
                    this.postLutHistogram = postLutHistogram;
                    // Null becomes none; otherwise the value is trimmed and lower-cased with
                    // Locale.ROOT, so " GHALF_W " is stored as ghalf_w. Only five values pass, and
                    // the short aliases b and w that borderFor in CameraSessionBase accepts throw
                    // here.
                    final String normalizedBorder = (border == null) ? "none" : border.trim().toLowerCase(Locale.ROOT);
                    if (!"none".equals(normalizedBorder) && !"t3_a".equals(normalizedBorder) && !"t3_c".equals(normalizedBorder) && !"ghalf_w".equals(normalizedBorder) && !"ghalf_b".equals(normalizedBorder)) {
                        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported Reference border selection: ", border));
                    }
                    this.border = normalizedBorder;
                    // A null date format defaults to a. After the same normalization only a, b or
                    // c are kept, and the error quotes the raw argument.
                    final String normalizedDateFormat = (dateFormat == null) ? "a" : dateFormat.trim().toLowerCase(Locale.ROOT);
                    if ("a".equals(normalizedDateFormat) || "b".equals(normalizedDateFormat) || "c".equals(normalizedDateFormat)) {
                        this.dateFormat = normalizedDateFormat;
                        // Grades 0 through 6 inclusive are accepted, so 7 or -1 throws.
                        if (blackMistGrade < 0 || blackMistGrade > 6) {
                            throw new IllegalArgumentException("Reference black-mist grade is invalid");
                        }
                        this.blackMistGrade = blackMistGrade;
                        this.enabled = enabled;
                        return;
                    }
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported Reference date format: ", dateFormat));
                }
                throw new IllegalArgumentException("Reference post-LUT histogram must be valid");
            } else {
                throw new IllegalArgumentException("Reference source histogram must be valid");
            }
        } else {
            throw new IllegalArgumentException("Reference flash-fired input must be explicit");
        }
    }
}
