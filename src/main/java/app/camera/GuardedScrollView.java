package app.camera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll row that takes no touches while its owner view is disabled, so a disabled
 * tray or pager cannot be scrolled. kind names the owner (0 a pager dialog, 1 an editor tray).
 */
public final class GuardedScrollView extends HorizontalScrollView {
    public final Object owner;
    public final int kind;

    public GuardedScrollView(Object owner, Context context, int kind) {
        super(context);
        this.owner = owner;
        this.kind = kind;
    }

    private boolean ownerEnabled() {
        return !(owner instanceof View) || ((View) owner).isEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return ownerEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return ownerEnabled() && super.onTouchEvent(event);
    }
}
