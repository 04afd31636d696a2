/*
 * Immutable rectangle of x, y, width and height plus an extras map. The constructor copies the
 * given map into a read-only LinkedHashMap, keeping its order, so later changes to the caller's
 * map don't show here.
 */
package app.editor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FrameBounds {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final Map extras;

    public FrameBounds(float x, float y, float width, float height, LinkedHashMap linkedHashMap) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.extras = Collections.unmodifiableMap(new LinkedHashMap(linkedHashMap));
    }
}
