/*
 * Holds a read-only list of 29 processing step names plus numeric helpers. clamp01 limits values
 * to [0, 1], and smoothstep applies the cubic ease on top of that clamp. interpolate evaluates a
 * piecewise-linear table after checking it with requireFinite and for strictly increasing keys.
 */
package app.camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class NumericMaps {
    public static final List pipelineSteps = Collections.unmodifiableList(Arrays.asList(
            "rawDevelop", "halation", "baseDevelop", "autoToneCurve", "crop", "blackMist",
            "cubeVignette", "realVignette", "toneRange", "vignette", "highlightShoulder",
            "preLUTDatePrint", "calibrationLUT", "mainLUT", "afterLUTAutoToneCurve",
            "blur", "bloomGloom", "chromaticAberration", "rgbChromaticAberration",
            "highlightBlueFringe", "pixelate", "ccdSampling", "border", "softLight",
            "grain", "shadowGrain", "sharpen", "userToneCurve", "datePrint"));

    /**
     * NaN passes through unchanged, because Math.min and Math.max return NaN; for example, 1.3
     * gives 1.0 and -0.2 gives 0.0.
     */
    public static double clamp01(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    /**
     * The whole table is validated on every call, so each call is linear in its length; x below
     * the first key or above the last returns the end value, e.g. xs {0,10}, ys {0,100} gives 0 at
     * x=-3.
     */
    public static double interpolate(double[] xs, double[] ys, double x) {
        if (xs.length == 0 || xs.length != ys.length || !Double.isFinite(x)) {
            throw new IllegalArgumentException("Invalid Reference numeric map");
        }
        // Keys must strictly increase, so no segment has zero width and the division below never
        // divides by zero.
        for (int i = 0; i < xs.length; ++i) {
            requireFinite(xs[i], "map key");
            requireFinite(ys[i], "map value");
            if (i > 0 && !(xs[i] > xs[i - 1])) {
                throw new IllegalArgumentException("Reference numeric map keys must increase");
            }
        }
        if (x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[xs.length - 1]) {
            return ys[ys.length - 1];
        }
        // The scan stops at the first segment where xs[i] < x <= xs[i+1], since x is already known
        // to lie strictly between the end keys.
        int i = 0;
        while (i + 1 < xs.length && x > xs[i + 1]) {
            ++i;
        }
        if (i + 1 >= xs.length) {
            return ys[ys.length - 1];
        }
        double x0 = xs[i];
        double y0 = ys[i];
        double x1 = xs[i + 1];
        double y1 = ys[i + 1];
        // Example: xs {0, 0.5, 1}, ys {0, 0.8, 1}, x = 0.75 gives i = 1 and 0.8 + 0.2 * (0.25 /
        // 0.5) = 0.9.
        return y0 + ((y1 - y0) * ((x - x0) / (x1 - x0)));
    }

    public static void requireFinite(double x, String name) {
        if (!Double.isFinite(x)) {
            throw new IllegalArgumentException("Non-finite Reference " + name);
        }
    }

    /**
     * Computes 3v² − 2v³ on the clamped input: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5, and 1 or
     * more to 1.
     */
    public static double smoothstep(double x) {
        double value = clamp01(x);
        return value * value * (3.0 - (2.0 * value));
    }
}
