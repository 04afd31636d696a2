/*
 * Applies each value of a dimming animator as the window's dimAmount, writing the attributes back
 * so the change takes effect.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.view.Window;
import android.view.WindowManager;

public final class DimAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final CameraSampleDialog dialog;
    public final ValueAnimator animator;
    public final Window window;

    public DimAnimationListener(CameraSampleDialog dialog, ValueAnimator animator, Window window) {
        this.dialog = dialog;
        this.animator = animator;
        this.window = window;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Only the dialog's current fadeAnimator may touch the window, so a replaced animator that
        // still ticks stops changing the dim. Nothing is written once the dialog is no longer
        // showing.
        if (dialog.fadeAnimator == animator && dialog.isShowing()) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = (Float) animation.getAnimatedValue();
            window.setAttributes(params);
        }
    }
}
