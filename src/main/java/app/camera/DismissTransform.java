/*
 * Converts between an sRGB ARGB color and a color appearance description made of hue, chroma,
 * lightness J, saturation and two polar a/b coordinates. fromArgb runs the forward model under
 * ViewingConditions.DEFAULT, from linearized RGB through XYZ and adapted cone responses to the
 * appearance values. fromJch builds the same fields directly from J, chroma and hue. toArgb
 * inverts the model under given viewing conditions, back to XYZ and then to an ARGB int.
 */
package app.camera;

import android.graphics.Color;

import app.color.ColorMatrices;
import app.color.ViewingConditions;

public final class DismissTransform {
    /**
     * Hue angle in degrees; fromArgb normalizes it to [0, 360).
     */
    public final float hue;
    public final float chroma;
    /**
     * Lightness J. toArgb treats a value of 0 as achromatic.
     */
    public final float lightness;
    /**
     * Derived from lightness, not chroma, as 1.7·J / (1 + 0.007·J); for example J = 50 gives 85 /
     * 1.35 ≈ 62.96.
     */
    public final float saturation;
    /**
     * Compressed colorfulness placed on the hue angle, as cosine and sine components.
     */
    public final float labA;
    public final float labB;

    public DismissTransform(float hue, float chroma, float lightness, float saturation, float labA, float labB) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.saturation = saturation;
        this.labA = labA;
        this.labB = labB;
    }

    public static DismissTransform fromArgb(int argb) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;

        // Each 8-bit channel is linearized before the matrix products.
        float linearR = ColorMatrices.linearize(Color.red(argb));
        float linearG = ColorMatrices.linearize(Color.green(argb));
        float linearB = ColorMatrices.linearize(Color.blue(argb));

        float[][] rgbToXyz = ColorMatrices.RGB_TO_XYZ;
        float x = linearR * rgbToXyz[0][0] + linearG * rgbToXyz[0][1] + linearB * rgbToXyz[0][2];
        float y = linearR * rgbToXyz[1][0] + linearG * rgbToXyz[1][1] + linearB * rgbToXyz[1][2];
        float z = linearR * rgbToXyz[2][0] + linearG * rgbToXyz[2][1] + linearB * rgbToXyz[2][2];

        float[][] xyzToCone = ColorMatrices.XYZ_TO_CONE;
        float cone0 = x * xyzToCone[0][0] + y * xyzToCone[0][1] + z * xyzToCone[0][2];
        float cone1 = x * xyzToCone[1][0] + y * xyzToCone[1][1] + z * xyzToCone[1][2];
        float cone2 = x * xyzToCone[2][0] + y * xyzToCone[2][1] + z * xyzToCone[2][2];

        // Each cone response is scaled by its own adaptation factor from the viewing conditions.
        float[] rgbD = viewingConditions.rgbD;
        float d0 = rgbD[0] * cone0;
        float d1 = rgbD[1] * cone1;
        float d2 = rgbD[2] * cone2;

        float fl = viewingConditions.fl;
        // The absolute value keeps pow defined for negative responses. The sign is restored below
        // with signum, so each adapted value is 400·x/(x+27.13) carrying the original sign.
        float adapted0 = (float) Math.pow(Math.abs(d0) * fl / 100.0, 0.42);
        float adapted1 = (float) Math.pow(Math.abs(d1) * fl / 100.0, 0.42);
        float adapted2 = (float) Math.pow(Math.abs(d2) * fl / 100.0, 0.42);

        float a0 = Math.signum(d0) * 400.0f * adapted0 / (adapted0 + 27.13f);
        float a1 = Math.signum(d1) * 400.0f * adapted1 / (adapted1 + 27.13f);
        float a2 = Math.signum(d2) * 400.0f * adapted2 / (adapted2 + 27.13f);

        // The opponent channels combine the three adapted responses, and their atan2 gives the hue
        // angle.
        float redGreen = (float) (a1 * -12.0 + a0 * 11.0 + a2) / 11.0f;
        float yellowBlue = (float) (a0 + a1 - a2 * 2.0) / 9.0f;

        float u = (a0 * 20.0f + a1 * 20.0f + a2 * 21.0f) / 20.0f;
        float t = (a0 * 40.0f + a1 * 20.0f + a2) / 20.0f;

        // atan2 returns values in (−180°, 180°], so adding 360 to negatives yields [0, 360); for
        // example −90° becomes 270°.
        float angle = (float) Math.atan2(yellowBlue, redGreen) * 180.0f / (float) Math.PI;
        if (angle < 0.0f) {
            angle += 360.0f;
        } else if (angle >= 360.0f) {
            angle -= 360.0f;
        }

        float hueRadians = angle * (float) Math.PI / 180.0f;
        float ac = viewingConditions.nbb * t;
        // J grows with the achromatic response relative to aw, raised to the power surroundC·z.
        float jay = 100.0f * (float) Math.pow(ac / viewingConditions.aw, viewingConditions.surroundC * viewingConditions.z);
        Math.sqrt(jay / 100.0f);

        // Hues below 20.14° are shifted up by 360 before the eccentricity term is computed.
        float hueAdjusted = angle < 20.14 ? angle + 360.0f : angle;
        float eccentricity = 0.25f * (float) (3.8 + Math.cos(ConstantLookups.interpolateDouble(hueAdjusted, Math.PI, 180.0, 2.0)));
        float denominator = u + 0.305f;
        // Chroma grows with the magnitude of the opponent channels and shrinks as u grows.
        float chroma = 3846.1538f * eccentricity * viewingConditions.nc * viewingConditions.ncb
                * (float) Math.sqrt(yellowBlue * yellowBlue + redGreen * redGreen)
                / denominator;
        float ch = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.surroundF), 0.73)
                * (float) Math.pow(chroma, 0.9);
        // The stored chroma is scaled by sqrt(J/100), so for J = 25 it is half of ch.
        float hch = ch * (float) Math.sqrt(jay / 100.0);

        float fl4 = hch * viewingConditions.flRoot;
        Math.sqrt(ch * viewingConditions.surroundC / (viewingConditions.aw + 4.0f));
        // The colorfulness fl4 is compressed as 43.86·ln(1 + 0.0228·fl4) before being split into a
        // and b.
        float s = (float) Math.log(0.0228f * fl4 + 1.0f) * 43.85965f;

        float labA = s * (float) Math.cos(hueRadians);
        float labB = s * (float) Math.sin(hueRadians);
        float saturation = 1.7f * jay / (1.0f + 0.007f * jay);

        return new DismissTransform(angle, hch, jay, saturation, labA, labB);
    }

    /**
     * Builds the fields from a known J, chroma and hue without going through RGB. The hue is
     * stored as given, not normalized, and saturation and a/b use the same formulas as fromArgb.
     */
    public static DismissTransform fromJch(float jay, float ch, float hue) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;

        double jy = jay / 100.0;
        Math.sqrt(jy);
        float awPlusFour = viewingConditions.aw + 4.0f;
        float fl4 = viewingConditions.flRoot * ch;
        Math.sqrt(ch / (float) Math.sqrt(jy) * viewingConditions.surroundC / awPlusFour);
        float s = (float) Math.log(fl4 * 0.0228 + 1.0) * 43.85965f;

        double hueRadians = (float) Math.PI * hue / 180.0f;
        float labA = s * (float) Math.cos(hueRadians);
        float labB = s * (float) Math.sin(hueRadians);

        return new DismissTransform(hue, ch, jay, 1.7f * jay / (0.007f * jay + 1.0f), labA, labB);
    }

    public int toArgb(ViewingConditions viewingConditions) {
        // Zero chroma or zero lightness gives an achromatic result and avoids dividing by sqrt(0).
        float chroma = (this.chroma == 0.0f || this.lightness == 0.0f)
                ? 0.0f
                : this.chroma / (float) Math.sqrt(this.lightness / 100.0);

        double z = 1.64 - Math.pow(0.29, viewingConditions.surroundF);
        float chromatic = (float) Math.pow(chroma / Math.pow(z, 0.73), 1.1111111111111112);
        double hueRadians = this.hue * (float) Math.PI / 180.0f;

        float eccentricity = 0.25f * (float) (3.8 + Math.cos(2.0 + hueRadians));
        // Lightness is turned back into the achromatic response as ac =
        // aw·(J/100)^(1/(surroundC·z)).
        float alpha = (float) Math.pow(this.lightness / 100.0, 1.0 / viewingConditions.surroundC / viewingConditions.z);
        float ac = viewingConditions.aw * alpha;
        float t = eccentricity * 3846.1538f * viewingConditions.nc * viewingConditions.ncb;
        float p2 = ac / viewingConditions.nbb;

        float sine = (float) Math.sin(hueRadians);
        float cosine = (float) Math.cos(hueRadians);
        float denominator = chromatic * 108.0f * sine + app.util.Arithmetic.multiplyAdd(chromatic, 11.0f, cosine, t * 23.0f);
        float e = 23.0f * (0.305f + p2) * chromatic / denominator;

        float red = e * cosine;
        float green = e * sine;
        float blue = ((p2 * 460.0f) + (451.0f * red) + (288.0f * green)) / 1403.0f;
        float u = ((p2 * 460.0f) - (891.0f * red) - (261.0f * green)) / 1403.0f;
        float yWeight = ((p2 * 460.0f) - (220.0f * red) - (6300.0f * green)) / 1403.0f;

        // The max with 0 keeps the inverse compression from going negative. Each channel is then
        // raised to 1/0.42 and given back its sign.
        float g0 = (float) Math.max(0.0, Math.abs(blue) * 27.13 / (400.0 - Math.abs(blue)));
        float xp = Math.signum(blue) * (100.0f / viewingConditions.fl) * (float) Math.pow(g0, 2.380952380952381);

        float g1 = (float) Math.max(0.0, Math.abs(u) * 27.13 / (400.0 - Math.abs(u)));
        float yp = Math.signum(u) * (100.0f / viewingConditions.fl) * (float) Math.pow(g1, 2.380952380952381);

        float g2 = (float) Math.max(0.0, Math.abs(yWeight) * 27.13 / (400.0 - Math.abs(yWeight)));
        float zp = Math.signum(yWeight) * (100.0f / viewingConditions.fl) * (float) Math.pow(g2, 2.380952380952381);

        // Dividing by rgbD undoes the per-channel adaptation applied in the forward direction.
        float unXp = xp / viewingConditions.rgbD[0];
        float unYp = yp / viewingConditions.rgbD[1];
        float unZp = zp / viewingConditions.rgbD[2];

        float[][] coneToXyz = ColorMatrices.CONE_TO_XYZ;
        float x = coneToXyz[0][0] * unXp + coneToXyz[0][1] * unYp + coneToXyz[0][2] * unZp;
        float y = coneToXyz[1][0] * unXp + coneToXyz[1][1] * unYp + coneToXyz[1][2] * unZp;
        float zValue = coneToXyz[2][0] * unXp + coneToXyz[2][1] * unYp + coneToXyz[2][2] * unZp;

        return com.google.android.material.color.utilities.ColorUtils.argbFromXyz(x, y, zValue);
    }
}
