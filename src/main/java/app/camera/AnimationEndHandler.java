/*
 * Runs cleanup when an animation ends, choosing the work by the mode given at construction. Mode 0
 * removes scene categories once the scene's idle animator ends. Mode 1 finishes a settings-page
 * transition on a NavigationStackView. Mode 2 removes the outgoing view and runs an optional task.
 * Any other mode removes an overlay view from a ProActivity, refreshes it and runs a callback. The
 * target and both parameters are cast to the types that mode expects, so a mismatched combination
 * throws ClassCastException when the animation ends.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.KeyEvent;
import android.view.View;

import com.mm.camera.ProActivity;

public final class AnimationEndHandler extends AnimatorListenerAdapter {
    public final KeyEvent.Callback target;
    public final Object param1;
    public final Object param2;
    public final int mode;

    public AnimationEndHandler(KeyEvent.Callback target, Object param1, Object param2, int mode) {
        this.mode = mode;
        this.target = target;
        this.param1 = param1;
        this.param2 = param2;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
                CameraPickerScene scene = (CameraPickerScene) target;
                // Only the scene's current idle animator triggers culling, so an earlier idle
                // animator ending late culls nothing.
                if (animation == scene.idleAnimator) {
                    ItemCategory[] categories = (ItemCategory[]) param1;
                    boolean[] phases = (boolean[]) param2;
                    // categories and phases are parallel arrays, and phases must be at least as
                    // long as categories; only entries whose phase is true are culled.
                    for (int i = 0; i < categories.length; i++) {
                        if (phases[i]) {
                            scene.cullCategory(categories[i]);
                        }
                    }
                }
                break;
            case 1:
                NavigationStackView nav = (NavigationStackView) target;
                SettingsPageView exiting = (SettingsPageView) param1;
                SettingsPageView entering = (SettingsPageView) param2;
                // Pops the stack only if the exiting page is still on top, so a page pushed during
                // the animation is left in place.
                if (nav.pageStack.peekLast() == exiting) nav.pageStack.removeLast();
                nav.tokenByController.remove(exiting.content);
                if (nav.pendingDialog == exiting.content) nav.pendingDialog = null;
                nav.removeView(exiting);
                // Resets the entering page to its resting position and full opacity, whatever
                // state the animation left it in.
                entering.setTranslationX(0.0f);
                entering.setAlpha(1.0f);
                nav.transitioning = false;
                break;
            case 2:
                View exitingView = (View) param1;
                NavigationStackView container = (NavigationStackView) target;
                // The parent check skips views that were already detached or moved elsewhere; a
                // null task is allowed and skipped.
                if (exitingView.getParent() == container) container.removeView(exitingView);
                SettingsTask r = (SettingsTask) param2;
                if (r != null) r.run();
                break;
            default:
                View v = (View) param1;
                // param2 must be a non-null Runnable here; it runs after the overlay view is
                // removed and the activity's view state is refreshed.
                if (v.getParent() == ((ProActivity) target).overlayContainer) ((ProActivity) target).overlayContainer.removeView(v);
                ((ProActivity) target).updateViewState();
                ((Runnable) param2).run();
                break;
        }
    }
}
