package app.editor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FrameBounds {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final Map extras;

    public FrameBounds(float f, float f2, float f3, float f4, LinkedHashMap linkedHashMap) {
        this.left = f;
        this.top = f2;
        this.right = f3;
        this.bottom = f4;
        // Copies the caller's map and wraps it read-only, so later changes to the argument don't
        // show here.
        this.extras = Collections.unmodifiableMap(new LinkedHashMap(linkedHashMap));
    }
}
