/*
 * Reduces CAM16 viewing conditions to the constant factors the appearance model needs. make maps
 * the white point to cone space with XYZ_TO_CONE, derives the degree of adaptation, the luminance
 * factor fl, the background ratio n and the achromatic white aw, then hands them to the
 * constructor. DEFAULT is one such set with D65 white and an average surround.
 */
package app.color;

/**
 * CAM16 viewing conditions: the white point, adapting luminance, background and surround reduced
 * to the factors the appearance model uses.
 */
public final class ViewingConditions {
    /** D65 white, adapting luminance of a mid-grey (L* 50) at 200/pi lux, average surround, not discounted. */
    public static final ViewingConditions DEFAULT = make(new float[] {95.047f, 100.0f, 108.883f},
            (float) (200.0 / Math.PI * ColorMatrices.yFromLstar(50.0f) / 100.0), 50.0f, 2.0f, false);

    public final float aw;
    public final float nbb;
    public final float ncb;
    /** The surround's exponential nonlinearity c. */
    public final float surroundC;
    public final float nc;
    /** The background induction factor n (background Y over white Y) of the chroma term 1.64 - 0.29^n. */
    public final float surroundF;
    public final float[] rgbD;
    public final float fl;
    public final float flRoot;
    public final float z;

    public ViewingConditions(float aw, float nbb, float ncb, float surroundC, float nc, float surroundF,
                             float[] rgbD, float fl, float flRoot, float z) {
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.surroundC = surroundC;
        this.nc = nc;
        this.surroundF = surroundF;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
    }

    /** surround runs from 0 (dark) through 1 (dim) to 2 (average). */
    public static ViewingConditions make(float[] whitePoint, float adaptingLuminance, float backgroundLstar,
                                         float surround, boolean discountingIlluminant) {
        float[][] m = ColorMatrices.XYZ_TO_CONE;
        float rW = whitePoint[0] * m[0][0] + whitePoint[1] * m[0][1] + whitePoint[2] * m[0][2];
        float gW = whitePoint[0] * m[1][0] + whitePoint[1] * m[1][1] + whitePoint[2] * m[1][2];
        float bW = whitePoint[0] * m[2][0] + whitePoint[1] * m[2][1] + whitePoint[2] * m[2][2];
        // f runs 0.8 to 1.0 over surround 0 to 2, and c is interpolated piecewise from it. For
        // example, surround 2 gives f = 1.0 and c = 0.59 + 0.1 * 1 = 0.69.
        float f = 0.8f + surround / 10.0f;
        float c = f >= 0.9f
                ? 0.59f + (0.69f - 0.59f) * ((f - 0.9f) * 10.0f)
                : 0.525f + (0.59f - 0.525f) * ((f - 0.8f) * 10.0f);
        // Discounting the illuminant forces full adaptation (d = 1); otherwise d falls with lower
        // adapting luminance and is clamped to 0..1.
        float d = discountingIlluminant
                ? 1.0f
                : f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        d = Math.max(0.0f, Math.min(1.0f, d));
        float[] rgbD = {
            d * (100.0f / rW) + 1.0f - d,
            d * (100.0f / gW) + 1.0f - d,
            d * (100.0f / bW) + 1.0f - d,
        };
        // k shrinks as adapting luminance grows, so fl moves from the k4 term towards the
        // cube-root term for bright scenes.
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        // With the default mid-grey background, yFromLstar(50) is about 18.42, giving n ≈ 0.184
        // against a white Y of 100.
        float n = ColorMatrices.yFromLstar(backgroundLstar) / whitePoint[1];
        float z = 1.48f + (float) Math.sqrt(n);
        float nbb = 0.725f / (float) Math.pow(n, 0.2);
        float[] white = {rW, gW, bW};
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float factor = (float) Math.pow(fl * rgbD[i] * white[i] / 100.0, 0.42);
            rgbA[i] = 400.0f * factor / (factor + 27.13f);
        }
        float aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        // ncb takes the same value as nbb, nc takes f, surroundF takes n, and flRoot is the fourth
        // root of fl.
        return new ViewingConditions(aw, nbb, nbb, c, f, n, rgbD, fl, (float) Math.pow(fl, 0.25), z);
    }
}
