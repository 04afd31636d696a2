/*
 * Holds one overlay entry's kind, name, key and owning option, together with mutable layout state:
 * a bounds rectangle allocated once per item and reused, the attached view, and a scale.
 */
package app.camera;

import android.graphics.RectF;
import android.view.View;

public final class OverlayItem2 {
    public final int kind;
    public final String name;
    public final String key;
    public final CameraOption owner;
    public final RectF bounds = new RectF();
    public View view;
    public float scale;

    public OverlayItem2(int kind, String name, String key, CameraOption owner) {
        this.kind = kind;
        this.name = name;
        this.key = key;
        this.owner = owner;
    }
}
