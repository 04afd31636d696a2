/*
 * Animator listener shared by a pager and the camera overlay, chosen by kind. For the pager it
 * clears the stored animator and moves to the target page. For the overlay it clears the shield
 * animator and runs a follow-up action. A cancel only sets a flag, so the end callback that
 * Android delivers after it still does the cleanup but skips the page change or the action.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationEndListener3 extends AnimatorListenerAdapter {
  public boolean cancelled;
  public final int kind;
  public final View target;
  public final Object extra;
  public final int value;

  @Override
  public final void onAnimationCancel(Animator animator) {
    switch(this.kind) {
    case 0:
      this.cancelled = true;
      return;
    default:
      this.cancelled = true;
    }
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    switch(this.kind) {
    case 0: {
      PagerView pager = (PagerView) this.target;
      // Clear the field only while it still holds this animator, so a newer animation started
      // meanwhile keeps its reference.
      if(pager.animator == this.extra) {
        pager.animator = null;
      }

      if(!this.cancelled) {
        pager.setCurrentPage(this.value);
      }

      return;
    }
    default: {
      CameraOverlayView overlay = (CameraOverlayView) this.target;
      // A generation mismatch means a newer transition replaced this one, so neither the shield
      // animator nor the action is touched.
      if(this.value == overlay.transitionGeneration) {
        overlay.shieldAnimator = null;
        if(!this.cancelled) {
          ((Runnable) this.extra).run();
        }
      }
    }
    }
  }

  public AnimationEndListener3(CameraOverlayView overlay, int generation, Runnable action) {
    this.kind = 1;
    this.target = overlay;
    this.value = generation;
    this.extra = action;
  }

  public AnimationEndListener3(PagerView pager, ValueAnimator animator, int page) {
    this.kind = 0;
    this.target = pager;
    this.extra = animator;
    this.value = page;
  }
}
