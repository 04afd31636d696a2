/*
 * Ends a page transition in a NavigationStackView: once the animation finishes it removes or hides
 * the animated page and clears the container's transitioning flag.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimationEndListener2 extends AnimatorListenerAdapter {
   public final int kind;
   public final NavigationStackView container;
   public final SettingsPageView child;

   public AnimationEndListener2(NavigationStackView container, SettingsPageView child, int kind) {
      super();
      this.kind = kind;
      this.container = container;
      this.child = child;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      // Kind 0 removes the page from the container, kind 1 hides it, and any other kind hides it
      // only when it is non-null; every branch then clears transitioning so the next transition
      // may start.
      switch(this.kind) {
      case 0:
         this.container.removeView(this.child);
         this.container.transitioning = false;
         break;
      case 1:
         this.child.setVisibility(View.INVISIBLE);
         this.container.transitioning = false;
         break;
      default:
         View view = this.child;
         if (view != null) {
            view.setVisibility(View.INVISIBLE);
         }

         this.container.transitioning = false;
      }

   }
}
