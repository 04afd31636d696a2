/*
 * Handles cleanup in ProActivity when an animation ends. The listener holds the activity and view
 * it was given at construction and acts on each onAnimationEnd callback.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.mm.camera.ProActivity;

/**
 * At animation end, detaches the view from the activity's overlay container, then refreshes the
 * activity's view state.
 */
public final class ViewRemovalListener extends AnimatorListenerAdapter {
    public final int mode;
    public final ProActivity activity;
    public final View view;

    public ViewRemovalListener(ProActivity outer, View inner, int mode) {
        super();
        this.mode = mode;
        this.activity = outer;
        this.view = inner;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Mode 0 and every other value run the same steps, so mode does not change the outcome.
        switch (mode) {
            case 0: {
                ViewParent parent = view.getParent();
                ViewGroup container = activity.overlayContainer;
                // The view is removed only while overlayContainer is still its parent, so a view
                // already removed or moved elsewhere is left alone.
                if (parent == container) {
                    container.removeView(view);
                }
                // The refresh runs whether or not a removal happened.
                activity.updateViewState();
                break;
            }
            default: {
                ViewParent parent = view.getParent();
                ViewGroup container = activity.overlayContainer;
                if (parent == container) {
                    container.removeView(view);
                }
                activity.updateViewState();
                break;
            }
        }
    }
}
