/*
 * Holds a selection's enabled flag, scale, offset and item list as final fields.
 */
package app.camera;

import util.CoordinateMapper;

import java.util.List;

public final class SelectionState {
    public final boolean enabled;
    public final double scale;
    public final double offset;
    public final List items;
    public final int minCount;
    public final int maxCount;
    public final int step;
    public final boolean visible;

    public SelectionState(boolean enabled, double scale, double offset, List items) {
        this.enabled = enabled;
        this.scale = scale;
        this.offset = offset;
        // The list is passed through CoordinateMapper.copyList rather than stored as given.
        this.items = CoordinateMapper.copyList(items);
        // Count limits and step are always 1 and visible is always true, whatever the caller
        // passes.
        this.minCount = 1;
        this.maxCount = 1;
        this.step = 1;
        this.visible = true;
    }
}
