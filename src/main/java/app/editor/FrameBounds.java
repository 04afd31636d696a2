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

    public FrameBounds(float f, float f2, float f3, float f4, LinkedHashMap linkedHashMap) {
        this.x = f;
        this.y = f2;
        this.width = f3;
        this.height = f4;
        // Copies the caller's map and wraps it read-only, so later changes to the argument don't
        // show here.
        this.extras = Collections.unmodifiableMap(new LinkedHashMap(linkedHashMap));
    }
}
