/*
 * Drives an AnchorMenuView's open animation and dismissal by kind. Kind 0 resets the menu and
 * restores the picker scene's focus, kind 1 starts or completes the open animation, and any other
 * kind marks the closing phase done, as posted at the end of the kind 1 animation.
 */
package app.camera;

public final class CanvasTask implements Runnable {
   public final int kind;
   public final AnchorMenuView view;

   public CanvasTask(AnchorMenuView view, int kind) {
      this.kind = kind;
      this.view = view;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         AnchorMenuView view = this.view;
         // The listener is read before reset() so it can still be notified after the view clears
         // its state.
         PromptState listener = view.dismissListener;
         view.reset();
         if (listener != null) {
            // Clears the scene's back lens id and returns focus to it.
            CameraPickerScene scene = (CameraPickerScene)listener.secondary;
            scene.anchorState.backLensId = null;
            scene.requestFocus();
         }
         break;
      }
      case 1: {
         AnchorMenuView view = this.view;
         // Only acts while the menu is open and still flagged as closing.
         if (view.open && view.closing) {
            boolean animated = CameraMediaUtils.areAnimationsEnabled();
            long duration;
            // With animations on, the open runs for 180 ms and scales from 0.94 to 1.0; with them
            // off the duration is 0 and the scale starts at 1.0.
            if (animated) {
               duration = 180L;
            } else {
               duration = 0L;
            }

            float startScale;
            if (animated) {
               startScale = 0.94F;
            } else {
               startScale = 1.0F;
            }

            OrientationSample timing = new OrientationSample(duration, startScale, 1.0F);
            // A zero duration skips the animator: progress and scale jump to 1.0 and closing is
            // cleared right away.
            if (duration == 0L) {
               view.progress = 1.0F;
               view.scale = 1.0F;
               view.closing = false;
               view.invalidate();
            } else {
               // The chained CanvasTask of kind 2 clears closing once the animation ends.
               view.runAnimation(0.0F, 1.0F, timing, AnchorMenuView.OPEN_INTERPOLATOR, new CanvasTask(view, 2));
            }
         }
         break;
      }
      default:
         this.view.closing = false;
      }

   }
}
