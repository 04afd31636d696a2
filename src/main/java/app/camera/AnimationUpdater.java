/*
 * Forwards each frame of a ValueAnimator into one of several custom views so that view redraws
 * with the new value. The constructor's kind picks the target view class and what the key means.
 * Kinds 0 and 1 store the animated Float in the view's string-keyed level map. Kind 2 stores it in
 * an object-keyed progress map. Any other kind drives a photo editor's detail progress and
 * relayout. The target must match the kind, or the cast in onAnimationUpdate throws
 * ClassCastException.
 */
package app.camera;

/**
 * One listener instance is bound to a single view, key and kind for the life of the animator it is
 * attached to.
 */
public final class AnimationUpdater implements android.animation.ValueAnimator.AnimatorUpdateListener {
  public final android.view.ViewGroup target;
  public final int kind;
  public final Object key;

  public AnimationUpdater(android.view.ViewGroup target, Object key, int kind) {
    this.kind = kind;
    this.target = target;
    this.key = key;
  }

  @Override
  public final void onAnimationUpdate(android.animation.ValueAnimator animator) {
    // Each branch writes the value first and invalidates afterwards, so the next draw pass reads
    // the updated entry.
    switch (kind) {
        case 0: {
          app.camera.FocusedEffectsView view = (app.camera.FocusedEffectsView) this.target;
          java.util.Map<String, Float> map = view.toggleLevels;
          Float animatedValue = (Float) animator.getAnimatedValue();
          map.put((String) key, animatedValue);
          view.invalidate();
          break;
        }
        case 1: {
          app.camera.SettingsSheetView view = (app.camera.SettingsSheetView) this.target;
          java.util.Map<String, Float> map = view.valueOverrides;
          Float animatedValue = (Float) animator.getAnimatedValue();
          map.put((String) key, animatedValue);
          view.invalidate();
          break;
        }
        case 2: {
          app.camera.CameraControlView view = (app.camera.CameraControlView) this.target;
          java.util.HashMap progressValues = view.progressValues;
          Float animatedValue = (Float) animator.getAnimatedValue();
          progressValues.put(key, animatedValue);
          view.invalidate();
          break;
        }
        default: {
          app.editor.PhotoEditorView view = (app.editor.PhotoEditorView) this.target;
          // The key is compared by identity with the editor's current detail animator. Frames from
          // an animator that has since been replaced are therefore ignored and cannot overwrite
          // the newer progress.
          if (view.detailAnimator == (android.animation.ValueAnimator) key) {
            view.detailProgress = (Float) animator.getAnimatedValue();
            view.applyChromeState();
            view.requestLayout();
            view.invalidate();
          }
          break;
        }
    }
  }
}
