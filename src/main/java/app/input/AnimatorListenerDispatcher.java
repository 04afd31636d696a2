/*
 * Handles animator callbacks for many unrelated objects. The kind value picks a branch and fixes
 * the type that target is cast to, so one class covers dismiss, cleanup and chaining steps for
 * each of them. Most kinds act only when an animation ends. Kinds 2 and 11 also react to
 * cancellation, and kind 4 returns at once on cancel. Any kind without a branch falls back to
 * AnimatorListenerAdapter's empty methods.
 */
package app.input;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import app.camera.CameraHudView;
import app.compat.LibraryMembers;
import app.camera.CameraPickerDialog;
import app.camera.CameraSampleDialog;
import app.camera.DeferredAction;
import app.camera.RenderHost;
import app.camera.SettingsSheet;
import app.transition.Entry;

import com.google.android.material.focus.FocusRingDrawable;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.editor.FilterSheetLayout;

import java.util.ArrayList;

import panelFlingScroller.FlingController;

public final class AnimatorListenerDispatcher extends AnimatorListenerAdapter {

    /**
     * kind selects the branch in each callback. A target of the wrong type is only caught by
     * ClassCastException when the animator actually fires.
     */
    public final int kind;
    public final Object target;

    public AnimatorListenerDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        FocusRingDrawable drawable;
        ActionBarOverlayLayout actionBarOverlayLayout;

        // Kind 2 does the same reset on cancel as on end, so the overlay's top animator and fling
        // flag are cleared however the animator stops.
        switch (kind) {
            case 2:
                actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                // The top animator and fling flag are package-private in ActionBarOverlayLayout.
                LibraryMembers.set(actionBarOverlayLayout, ActionBarOverlayLayout.class, "mCurrentActionBarTopAnimator", null);
                LibraryMembers.set(actionBarOverlayLayout, ActionBarOverlayLayout.class, "mAnimatingForFling", false);
                return;
            // Kind 4 does nothing on cancel; its cleanup lives in onAnimationEnd, which Animator
            // also calls after a cancel.
            case 4:
                return;
            case 11:
                drawable = (FocusRingDrawable) target;
                super.onAnimationCancel(animator);
                drawable.v = 1.0f;
                drawable.invalidateSelf();
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (kind) {
            // Kind 0 refreshes the delegate's focus state and then starts its next animator,
            // chaining one animation onto the end of another.
            case 0:
                ((AutoCompleteEndIconDelegate) target).updateFocusState();
                ((AutoCompleteEndIconDelegate) target).animator.start();
                return;
            case 1:
                ((FlingController) target).finish();
                // Removing this listener stops a reused animator from calling finish() again on a
                // later run.
                animator.removeListener(this);
                return;
            case 2:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                // The top animator and fling flag are package-private in ActionBarOverlayLayout.
                LibraryMembers.set(actionBarOverlayLayout, ActionBarOverlayLayout.class, "mCurrentActionBarTopAnimator", null);
                LibraryMembers.set(actionBarOverlayLayout, ActionBarOverlayLayout.class, "mAnimatingForFling", false);
                return;
            case 3:
                CameraPickerDialog.finishDismiss((CameraPickerDialog) target);
                return;
            case 4:
                ((RenderHost) target).animate().setListener(null);
                return;
            case 5:
                SettingsSheet.dismissNow((SettingsSheet) target);
                // The sheet is dismissed before its listener runs; a null listener is skipped.
                if (((SettingsSheet) target).listener != null) {
                    ((SettingsSheet) target).listener.run();
                }
                return;
            case 6:
                ((ArrayList) ((Entry) target).items).remove(animator);
                return;
            case 7:
                ((CameraHudView) target).dismiss();
                return;
            case 8:
                ((DeferredAction) target).run();
                return;
            case 9:
                // The controls layer is hidden only if controls were not turned back on while the
                // animation ran; INVISIBLE keeps its layout space.
                if (!((VideoPlaybackActivity) target).controlsVisible) {
                    ((VideoPlaybackActivity) target).controlsLayer.setVisibility(View.INVISIBLE);
                }
                return;
            case 10:
                // The field is cleared only while it still refers to this animator, so a newer
                // settle animation started meanwhile is not lost.
                if (((FilterSheetLayout) target).settleAnimator == animator) {
                    ((FilterSheetLayout) target).settleAnimator = null;
                }
                return;
            default:
                super.onAnimationEnd(animator);
                return;
        }
    }

    /**
     * Always uses kind 4, so the end callback clears the listener on the host's animate() result
     * and cancel does nothing.
     */
    public AnimatorListenerDispatcher(CameraSampleDialog cameraSampleDialog, RenderHost sampleSheetView) {
        this.kind = 4;
        this.target = sampleSheetView;
    }
}
