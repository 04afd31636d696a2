package app.camera;

/** Angles of points spaced evenly round a circle, for the drawn control icons. */
public final class AngleUtils {
    private AngleUtils() {
    }

    /** The angle of point index: start plus index steps of span / steps radians. */
    public static double stepAngle(int index, double span, double steps, double start) {
        return start + index * span / steps;
    }
}
