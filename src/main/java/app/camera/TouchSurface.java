package app.camera;

import android.content.Context;
import android.view.View;

/**
 * A transparent view that takes the editor's gestures through the touch listener set on it. A
 * click (as accessibility services send it) runs the given action.
 */
public final class TouchSurface extends View {
    public final Runnable action;

    public TouchSurface(Context context, Runnable action) {
        super(context);
        this.action = action;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (action != null) action.run();
        return true;
    }
}
