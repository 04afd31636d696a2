/*
 * Derives exposure and shadow statistics for a photo from reference histograms: 1024-bin luma and
 * pseudo-luma histograms plus per-channel histograms. fromReferenceHistograms validates the luma
 * bins, smooths them, then reads percentiles and mass fractions through percentile and
 * massBetween. These feed a chain of soft gates whose output is stored as colorBalance, alongside
 * an exposure score. Any degenerate input returns empty(), an instance with valid false and
 * neutral points. The static helpers are public and work on any bin array normalised to the 0..1
 * range over BINS - 1 steps.
 */
package app.camera;

public final class HistogramMetrics {
    /**
     * Bin i stands for the value i / 1023, so both ends of 0..1 fall exactly on a bin.
     */
    private static final int BINS = 1024;

    private static final double EMPTY_HIGHLIGHT_POINT = 1D;
    private static final double HISTOGRAM_EPSILON = 0.000001D;
    private static final double MEDIAN_POINT = 0.5D;

    private static final double MIDTONE_BIN_END = 80D / 255D;
    private static final double FLAT_LUMA_MID_END = 0.45D;
    private static final double FLAT_LUMA_MID_WIDTH = 0.20D;
    private static final double FLAT_LUMA_TIGHTNESS_END = 80D / 255D;
    private static final double NATURAL_BRIGHTNESS_END = 70D / 255D;
    private static final double SHADOW_BOOST = 4.0D;

    // Linear-light value for each 8-bit sRGB code.
    public static final double[] CHANNEL_GAMMA_LUT = buildChannelGammaLut();

    public final double clipFraction;
    public final double colorBalance;
    public final double darkBinFraction;
    public final double exposureScore;
    public final double lowMass;
    public final double shadowMass;
    public final double midBinFraction;
    public final double shadowBinFraction;
    public final double highlightMass;
    public final double[] channelMax;
    public final double[] channelMin;
    public final double medianLuma;
    public final double shadowPoint;
    public final double highlightPoint;
    public final double blackPoint;
    public final double totalWeight;
    public final boolean valid;

    public HistogramMetrics(
        boolean valid,
        double[] luma,
        double totalWeight,
        double blackPoint,
        double shadowPoint,
        double medianLuma,
        double highlightPoint,
        double[] channelMin,
        double[] channelMax,
        double darkBinFraction,
        double shadowBinFraction,
        double midBinFraction,
        double clipFraction,
        double colorBalance,
        double exposureScore,
        double lowMass,
        double shadowMass,
        double highlightMass
    ) {
        this.valid = valid;
        this.totalWeight = totalWeight;
        this.blackPoint = blackPoint;
        this.shadowPoint = shadowPoint;
        this.medianLuma = medianLuma;
        this.highlightPoint = highlightPoint;
        // The channel arrays are cloned, so later changes by the caller do not reach these fields.
        // The luma array passed in is not stored.
        this.channelMin = channelMin.clone();
        this.channelMax = channelMax.clone();
        this.darkBinFraction = darkBinFraction;
        this.shadowBinFraction = shadowBinFraction;
        this.midBinFraction = midBinFraction;
        this.clipFraction = clipFraction;
        this.colorBalance = colorBalance;
        this.exposureScore = exposureScore;
        this.lowMass = lowMass;
        this.shadowMass = shadowMass;
        this.highlightMass = highlightMass;
    }

    /**
     * Neutral result: every point and mass is 0, the highlight point and channel maxima are 1, and
     * exposureScore is 0.2.
     */
    public static HistogramMetrics empty() {
        return new HistogramMetrics(
            false,
            new double[BINS],
            0,
            0,
            0,
            0,
            EMPTY_HIGHLIGHT_POINT,
            new double[]{
                0, 0, 0
            },
            new double[]{
                EMPTY_HIGHLIGHT_POINT, EMPTY_HIGHLIGHT_POINT, EMPTY_HIGHLIGHT_POINT
            },
            0,
            0,
            0,
            0,
            0.2D,
            0,
            0,
            0,
            0
        );
    }

    private static double[] buildChannelGammaLut() {
        double[] lut = new double[256];
        for (int i = 0; i < 256; i++) {
            double srgb = clamp01(i * (1D / 255D));
            lut[i] = srgb <= 0.04045D ? srgb / 12.92D : Math.pow((srgb + 0.055D) / 1.055D, 2.4D);
        }
        return lut;
    }

    /**
     * Rounds to the nearest bin. For example, 0.5 × 1023 = 511.5, which rounds to bin 512.
     * Out-of-range and NaN-free inputs are clamped first, so the result stays in 0..1023.
     */
    public static int toBin(double value) {
        return Math.min(BINS - 1, (int) Math.round(clamp01(value) * (BINS - 1)));
    }

    public static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Sums the bins whose centres lie inside [startValue, endValue]: the start is rounded up and
     * the end down. For example, 0..10/255 covers bins 0..floor(40.1) = 0..40. The sum is divided
     * by total, floored at 1e-6 so a zero total cannot divide by zero. An empty range returns 0.
     */
    public static double massBetween(double[] bins, double total, double startValue, double endValue) {
        int start = (int) Math.ceil(clamp01(startValue) * (BINS - 1));
        int end = (int) Math.floor(clamp01(endValue) * (BINS - 1));
        if (start > end) {
            return 0;
        }
        double mass = 0;
        for (int i = start; i <= end; i++) {
            mass += bins[i];
        }
        return mass / Math.max(total, HISTOGRAM_EPSILON);
    }

    /**
     * Returns the value of the first bin at which the running sum reaches fraction × total. For
     * example, with a total of 100 and a fraction of 0.5, the first bin where the running sum is
     * at least 50 is returned as index/1023. If rounding leaves the sum short of the target, the
     * result is 1.
     */
    public static double percentile(double[] bins, double total, double rawFraction) {
        double fraction = clamp01(rawFraction);
        double target = Math.max(total, HISTOGRAM_EPSILON) * fraction;
        double cumulative = 0;
        for (int i = 0; i < bins.length; i++) {
            cumulative += bins[i];
            if (cumulative >= target) {
                return i / (double) (BINS - 1);
            }
        }
        return 1;
    }

    /**
     * Returns 0 when any entry is negative or non-finite, or when the sum overflows. Callers treat
     * 0 as no usable data.
     */
    public static double sum(double[] values) {
        double total = 0;
        for (double value : values) {
            if (!Double.isFinite(value) || value < 0) {
                return 0;
            }
            total += value;
        }
        return Double.isFinite(total) ? total : 0;
    }

    public static HistogramMetrics fromReferenceHistograms(
        double[] luminanceBins,
        double[] pseudoLuminanceBins,
        double[][] channelBins,
        double pixelCount
    ) {
        // A non-positive or non-finite pixel count short-circuits to empty() before any bins are
        // read.
        if (pixelCount <= 0 || !Double.isFinite(pixelCount)) {
            return empty();
        }
        // Only the luma histogram is checked for length and per-bin validity, and a bad entry
        // throws. The pseudo-luma array is indexed up to bin 1023 by massBetween, so it must also
        // hold at least BINS entries. Channel arrays with bad entries make sum return 0, which
        // leads to empty() rather than an exception.
        validateBins(luminanceBins, BINS, "Reference RAW luma histogram");
        double[] luma = new double[BINS];
        for (int i = 0; i < luminanceBins.length; i++) {
            validateWeight(luminanceBins[i], "Reference RAW luma histogram");
        }
        // Three-tap box smoothing; the edge bins average only two neighbours.
        luma[0] = (luminanceBins[0] + luminanceBins[1]) / 2.0D;
        for (int bin = 1; bin < BINS - 1; bin++) {
            luma[bin] = (luminanceBins[bin - 1] + luminanceBins[bin] + luminanceBins[bin + 1]) / 3.0D;
        }
        luma[BINS - 1] = (luminanceBins[BINS - 2] + luminanceBins[BINS - 1]) / 2.0D;
        double totalWeight = sum(luma);
        if (totalWeight <= 0) {
            return empty();
        }
        double[] channelMin = new double[3];
        double[] channelMax = new double[]{
            1, 1, 1
        };
        for (int channel = 0; channel < 3; channel++) {
            double[] values = channelBins[channel];
            double weight = sum(values);
            if (weight <= 0) {
                return empty();
            }
            // The 0.5% and 99.5% channel percentiles are used as robust minimum and maximum levels
            // that ignore stray outlier pixels.
            channelMin[channel] = percentile(values, weight, 0.005D);
            channelMax[channel] = percentile(values, weight, 0.995D);
        }
        // The dark window ends 10 codes above the darkest channel's minimum, clamped to 32..64
        // codes. For example, a minimum of 0.1 gives 25.5 + 10 = 35.5 codes, and a minimum of 0
        // gives 10, which is raised to 32.
        double darkMassEnd = Math.max(32.0D, Math.min(64.0D, Math.min(
            channelMin[0],
            Math.min(channelMin[1], channelMin[2])
        ) * 255.0D + 10.0D)) / 255.0D;
        // The pseudo-luma masses are divided by pixelCount, not by the histogram's own sum.
        double colorBlackMass = massBetween(pseudoLuminanceBins, pixelCount, 0, darkMassEnd);
        double veryDark = massBetween(pseudoLuminanceBins, pixelCount, 0, 40.0D / 255.0D);
        double highlightMass = massBetween(pseudoLuminanceBins, pixelCount, 245.0D / 255.0D, 1);
        double blackPoint = percentile(luma, totalWeight, 0.002D);
        double shadowPoint = percentile(luma, totalWeight, 0.005D);
        double p05 = percentile(luma, totalWeight, 0.050D);
        double p50 = percentile(luma, totalWeight, MEDIAN_POINT);
        percentile(luma, totalWeight, 0.98D);
        double highlightPoint = percentile(luma, totalWeight, 0.995D);
        double trueBlack = massBetween(luma, totalWeight, 0, 3.0D / 255.0D);
        double darkMass = massBetween(luma, totalWeight, 0, 10.0D / 255.0D);
        double midtoneMass = massBetween(luma, totalWeight, 0, MIDTONE_BIN_END);
        double darkBinMass = massBetween(luma, totalWeight, 0, 5.0D / 255.0D);
        massBetween(luma, totalWeight, 0, 0.02D);
        double deepShadowMass = massBetween(luma, totalWeight, 0, 0.20D);
        double histogramShadowMass = massBetween(luma, totalWeight, 0, 0.30D);
        // The fraction of luma above 0.96 is taken as the clipped share.
        double clipFraction = 1D - massBetween(luma, totalWeight, 0, 0.96D);
        NumericMaps.requireFinite(trueBlack, "b3");
        NumericMaps.requireFinite(darkMass, "b10");
        NumericMaps.requireFinite(midtoneMass, "b80");
        NumericMaps.requireFinite(p05, "p05");
        NumericMaps.requireFinite(p50, "p50");

        // The shares below 10 and 80 codes are compared. A ratio near 1 means nearly all of the
        // dark-to-mid mass is deep shadow.
        double darkRatio = darkMass / Math.max(midtoneMass, HISTOGRAM_EPSILON);
        // p05/p50 measures how flat the low end is. It is forced to 0 when the median is
        // essentially black.
        double flatRatio = p50 > HISTOGRAM_EPSILON ? p05 / p50 : 0;
        double lumaSpread = Math.max(p50 - p05, 0);

        double midTones = (darkMass - 0.18D) / 0.27D;
        double deepMass = (midtoneMass - FLAT_LUMA_MID_END) / FLAT_LUMA_MID_WIDTH;
        // Both factors fall linearly to 0: tightness as the p05-to-p50 spread reaches 80 codes,
        // and brightness as the median reaches 70 codes.
        double tightness = Math.max((FLAT_LUMA_TIGHTNESS_END - lumaSpread) / FLAT_LUMA_TIGHTNESS_END, 0D);
        double brightness = Math.max((NATURAL_BRIGHTNESS_END - p50) / NATURAL_BRIGHTNESS_END, 0D);
        double midtoneRatio = NumericMaps.smoothstep((flatRatio - 0.03D) / 0.04D);
        double lowLevel = NumericMaps.smoothstep((trueBlack - 0.225D) / 0.03D)
            * midtoneRatio * 0.35D;
        double darkRatioGate = 1D - NumericMaps.smoothstep((darkRatio - 0.82D) / 0.13D)
            * 0.95D;
        // The dynamic gate lowers the strength only when the black-floor term and the dark-ratio
        // gate are both active.
        double dynamicGate = 1D - darkRatioGate * lowLevel;

        double mutedShadows = NumericMaps.smoothstep((trueBlack - 0.24D) / 0.06D);
        double ambientShadow = NumericMaps.smoothstep((midtoneMass - 0.78D) / 0.08D) * mutedShadows * 0.55D;
        double highlightGateDamping = (1D - NumericMaps.smoothstep((darkRatio - 0.62D) / 0.20D)) * ambientShadow;
        double midtoneVariance = 1D - NumericMaps.smoothstep((flatRatio - 0.02D) / 0.02D)
            * highlightGateDamping;
        double localDynamic = 1.15D - NumericMaps.smoothstep((flatRatio - 0.08D) / 0.06D) * 0.45D;
        double mutedMidtone = (NumericMaps.smoothstep((trueBlack - 0.20D) / 0.14D) * 0.3D + 0.7D)
            * localDynamic * tightness * brightness;
        // The shadow strength is driven by whichever is larger: the dark ratio or the true-black
        // share. It is then scaled by the muted-midtone term, which needs a tight, dark low end.
        double strength = Math.max(
            NumericMaps.smoothstep((darkRatio - 0.32D) / 0.26D),
            NumericMaps.smoothstep((trueBlack - 0.055D) / 0.105D)
        ) * mutedMidtone;
        double pseudoDark = NumericMaps.smoothstep(midTones) * strength;
        // The final strength multiplies every gate together and is clamped to be non-negative. It
        // is stored in the colorBalance field.
        double finalStrength = Math.max(
            NumericMaps.smoothstep(deepMass) * pseudoDark * dynamicGate * midtoneVariance * 1.05D,
            0D
        );
        // Combines four times the clipped share with how far the 99.5% point exceeds 0.98,
        // measured in steps of 0.02, and clamps the result to 0..1. For example, a clip of 0.05
        // with a highlight point of 0.99 gives 0.2 + 0.5 = 0.7.
        double exposureScore = clamp01(SHADOW_BOOST * clipFraction + Math.max(0D, highlightPoint - 0.98D) / 0.02D);
        // The argument order maps darkBinMass to darkBinFraction, deepShadowMass to
        // shadowBinFraction, histogramShadowMass to midBinFraction, colorBlackMass to lowMass and
        // veryDark to shadowMass.
        return new HistogramMetrics(
            true,
            luma,
            totalWeight,
            blackPoint,
            shadowPoint,
            p50,
            highlightPoint,
            channelMin,
            channelMax,
            darkBinMass,
            deepShadowMass,
            histogramShadowMass,
            clipFraction,
            finalStrength,
            exposureScore,
            colorBlackMass,
            veryDark,
            highlightMass
        );
    }

    private static void validateBins(double[] bins, int expectedLength, String name) {
        if (bins == null || bins.length != expectedLength) {
            throw new IllegalArgumentException(name + " must have " + expectedLength + " bins");
        }
    }

    private static void validateWeight(double value, String name) {
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException(name + " is invalid");
        }
    }

    /**
     * Only indices 0..2 are accepted. Any other index throws before the array is read.
     */
    public static double channelValue(double[] bins, int channel) {
        if (channel < 0 || channel >= 3) {
            throw new IndexOutOfBoundsException(Messages.ShapeFactory.formatIndexed(channel, "Reference histogram channel "));
        }
        return bins[channel];
    }
}
