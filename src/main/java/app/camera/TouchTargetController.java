/*
 * Holds per-item state for a touch target: fixed references to its owner view, index and styling
 * objects, and mutable bounds, corner radius, texts, model references and pressed and enabled
 * flags.
 */
package app.camera;

import android.graphics.RectF;
import android.view.View;

public final class TouchTargetController {
    public final int index;
    public final ItemCategory host;
    public final CameraModel style;
    public final CameraOption layout;
    public final RectF bounds;
    public float cornerRadius;
    public String primaryText;
    public String secondaryText;
    public String hintText;
    public LensType model;
    public SettingOptionModel tracker;
    public boolean pressed;
    public boolean enabled = true;
    public final View owner;

    public TouchTargetController(
        View owner, int index, ItemCategory host, CameraModel style, CameraOption layout) {
        this.owner = owner;
        // Bounds start empty and are filled in place, because the field itself is final.
        this.bounds = new RectF();
        // The corner radius starts at 44 and can be changed later.
        this.cornerRadius = 44f;
        this.index = index;
        this.host = host;
        this.style = style;
        this.layout = layout;
    }
}
