/*
 * Lets an animator drive FocusRingDrawable's v field as a float: get boxes the current value, and
 * setValue stores a new one and invalidates the drawable so it redraws.
 */
package app.focusring;

import android.util.FloatProperty;

import com.google.android.material.focus.FocusRingDrawable;

public final class FocusRingValueProperty extends FloatProperty {
    public FocusRingValueProperty(String name) {
        super(name);
    }

    @Override
    public final Object get(Object drawable) {
        return Float.valueOf(((FocusRingDrawable) drawable).v);
    }

    @Override
    public final void setValue(Object drawable, float value) {
        FocusRingDrawable d = (FocusRingDrawable) drawable;
        d.v = value;
        d.invalidateSelf();
    }
}
