/*
 * Animator listener that runs the follow-up step for one of two owners, picked by mode. In mode 0,
 * target is a camera sample dialog and holder is its window: on an uncancelled end, it removes the
 * window dim, cancels and finishes dismissing the dialog, then runs onEnd if the dialog's activity
 * is neither finishing nor destroyed. In any other mode, target is an image pager and holder is
 * the animator this listener serves. Cancelling only sets a flag, because Android still calls
 * onAnimationEnd after onAnimationCancel.
 */
package core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.camera.CameraSampleDialog;
import app.camera.ImagePagerView;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object holder;
    /**
     * Set by onAnimationCancel; once it is true, the end step skips onEnd in both modes.
     */
    public boolean cancelled;

    public final Runnable onEnd;

    public AnimationEndListener(KeyEvent.Callback callback, Object obj, Runnable runnable, int i) {
        mode = i;
        target = callback;
        holder = obj;
        onEnd = runnable;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        switch (mode) {
            case 0:
                cancelled = true;
                return;
            default:
            cancelled = true;
            return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        boolean wasCancelled = cancelled;
        switch (mode) {
            case 0: {
                if (!wasCancelled) {
                    Window window = (Window) holder;
                    if(window!=null) {
                        WindowManager.LayoutParams layoutparams = window.getAttributes();
                        layoutparams.dimAmount = 0.0F;
                        window.setAttributes(layoutparams);
                    }
                    CameraSampleDialog dialog = (CameraSampleDialog) target;
                    dialog.cancelAll();
                    CameraSampleDialog.finishDismiss(dialog);
                    if (onEnd != null) {
                        Activity activity = dialog.activity;
                        if (!activity.isFinishing() && !activity.isDestroyed())
                            onEnd.run();
                    }
                }
                return;
            }
            default: {
                ImagePagerView imagepagerview = (ImagePagerView) target;
                // Clears the pager's animator only if it is still this one, so a newer animator
                // started in the meantime keeps its reference.
                if (imagepagerview.animator == holder)
                    imagepagerview.animator = null;
                if (!cancelled && !imagepagerview.locked)
                    onEnd.run();
                return;
            }
        }
    }
}
