/*
 * Holds the parameters of one sweep: a kind code, start and end values, a step size and a list of
 * points.
 */
package app.camera;

import util.CoordinateMapper;

import java.util.List;

public final class SweepRange {
    public final int kind;
    public final double startValue;
    public final double endValue;
    public final double step;
    public final List   points;
    public SweepRange(int kind, double startValue, double endValue, double step, List points) {
        this.kind  = kind;
        this.startValue  = startValue;
        this.endValue   = endValue;
        this.step  = step;
        // The points list is stored from the result of CoordinateMapper.copyList.
        this.points = CoordinateMapper.copyList(points);
    }
}
