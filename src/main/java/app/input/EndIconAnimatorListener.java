/*
 * Listener that DropdownEndIconDelegate.configure attaches to its show and hide animations. Kind 0
 * sets the host's end icon activated when showing starts, and kind 1 clears it when hiding ends.
 * Every other callback and kind pairing falls through to the adapter's empty default.
 */
package app.input;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class EndIconAnimatorListener extends AnimatorListenerAdapter {

    public final int kind;
    public final DropdownEndIconDelegate owner;

    public EndIconAnimatorListener(DropdownEndIconDelegate owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        DropdownEndIconDelegate dropdownEndIconDelegate;
        switch (kind) {
            case 1:
                dropdownEndIconDelegate = owner;
                dropdownEndIconDelegate.endIconHost.setEndIconActivated(false);
                break;
            default:
                super.onAnimationEnd(animator);
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        DropdownEndIconDelegate dropdownEndIconDelegate;
        switch (kind) {
            case 0:
                dropdownEndIconDelegate = owner;
                dropdownEndIconDelegate.endIconHost.setEndIconActivated(true);
                break;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}
