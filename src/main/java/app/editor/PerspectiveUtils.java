/*
 * Static helpers for perspective correction. They validate ranges and pixel sizes, build the
 * default inset quad, and convert a DocumentQuad to and from a style map keyed by corner name plus
 * X or Y. quadFromStyle falls back to the default quad for each missing coordinate, and the
 * DocumentQuad constructor then validates the assembled shape. writeQuad stores exactly the keys
 * that readPoint reads, so a written quad reads back unchanged.
 */
package app.editor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import strings.TextConcat;

public abstract class PerspectiveUtils {
    /**
     * This fixed order drives writeQuad, and the names match those accepted by
     * DocumentQuad.cornerAt.
     */
    public static final List<String> cornerNames = Arrays.asList("topLeft", "topRight", "bottomRight", "bottomLeft");

    public static void requireUnitRange(double value, String name) {
        // NaN fails isFinite, so it is rejected along with values outside 0…1.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException(TextConcat.join("Perspective ", name, " must be within 0...1"));
        }
    }

    public static double pixelDistance(PointValue left, PointValue right, int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Perspective source dimensions are invalid");
        }
        // Corners are normalized, so differences are scaled to pixels per axis. For example,
        // points 0.5 apart in x on an image 2000 wide are 1000 pixels apart.
        return Math.hypot((left.x - right.x) * width, (left.y - right.y) * height);
    }

    public static int outputSize(double firstEdge, double secondEdge) {
        // Uses the longer of two opposite edges and rounds it up, so 812.3 and 799.9 give 813.
        // Values below 1, above the int range, or NaN throw.
        double value = Math.max(firstEdge, secondEdge);
        if (!(Double.isFinite(value) && value >= 1.0 && value <= Integer.MAX_VALUE)) {
            throw new IllegalArgumentException("Perspective output dimension is invalid");
        }
        return Math.max(1, (int)Math.ceil(value));
    }

    /**
     * Inset by 0.04 on every side, a shape that passes all DocumentQuad checks.
     */
    public static DocumentQuad defaultQuad() {
        return new DocumentQuad(
            new PointValue(0.04, 0.04),
            new PointValue(0.96, 0.04),
            new PointValue(0.96, 0.96),
            new PointValue(0.04, 0.96)
        );
    }

    public static DocumentQuad quadFromStyle(I1.t_2 style) {
        // A null style becomes an empty map, which yields the default quad.
        I1.t_2 settings = style == null ? new I1.t_2() : style;
        DocumentQuad defaultQuad = PerspectiveUtils.defaultQuad();
        return new DocumentQuad(
            PerspectiveUtils.readPoint(settings, "topLeft", defaultQuad.topLeft),
            PerspectiveUtils.readPoint(settings, "topRight", defaultQuad.topRight),
            PerspectiveUtils.readPoint(settings, "bottomRight", defaultQuad.bottomRight),
            PerspectiveUtils.readPoint(settings, "bottomLeft", defaultQuad.bottomLeft)
        );
    }

    public static double readNumber(I1.t_2 style, String key, double fallback) {
        // A missing key uses the fallback, but a present non-numeric value throws instead of
        // falling back.
        if (!style.a.containsKey(key)) {
            return fallback;
        }
        if (!(style.q(key) instanceof I1.v_2)
            || !(((I1.v_2) style.q(key)).a instanceof Number)) {
            throw new IllegalArgumentException(TextConcat.join("Perspective parameter ", key, " is not numeric"));
        }
        return style.q(key).d();
    }

    /**
     * Keys are the prefix plus X or Y, such as topLeftX and topLeftY.
     */
    public static PointValue readPoint(I1.t_2 style, String prefix, PointValue fallback) {
        return new PointValue(
            PerspectiveUtils.readNumber(style, prefix.concat("X"), fallback.x),
            PerspectiveUtils.readNumber(style, prefix.concat("Y"), fallback.y)
        );
    }

    public static void writeQuad(I1.t_2 style, DocumentQuad quad) {
        Iterator<String> corners = PerspectiveUtils.cornerNames.iterator();
        while (corners.hasNext()) {
            String cornerId = corners.next();
            PointValue point = quad.cornerAt(cornerId);
            // Writes the same corner-name-plus-X and corner-name-plus-Y keys that readPoint reads.
            style.n(TextConcat.join(cornerId, "X"), point.x);
            style.n(cornerId + "Y", point.y);
        }
    }
}
