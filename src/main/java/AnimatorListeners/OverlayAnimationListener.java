package AnimatorListeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.mm.camera.ImageDetailActivity;

/**
 * Ends the detail screen's controls fade: a finished fade-out hides the controls (a cancelled one
 * leaves them to the animation that replaced it), and the finished animator is let go.
 */
public final class OverlayAnimationListener extends AnimatorListenerAdapter {
    public final ImageDetailActivity activity;
    public final boolean visible;
    public boolean cancelled;

    public OverlayAnimationListener(ImageDetailActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (activity.animator == animator) {
            activity.animator = null;
        }
        if (!cancelled && !visible) {
            activity.controlsView.setVisibility(View.INVISIBLE);
        }
    }
}
