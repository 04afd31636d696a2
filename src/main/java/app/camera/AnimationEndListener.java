/*
 * Finishes a settle animation on the picker scene. If the ending animator is still the scene's
 * settleAnimator, it clears that reference and the animating category, applies the target scroll
 * offset unless the animation was cancelled, and then culls the category.
 */
package app.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public boolean cancelled;
    public final float offset;
    public final CameraPickerScene host;
    public final ItemCategory side;

    public AnimationEndListener(CameraPickerScene cameraPickerScene, ItemCategory itemCategory, float offset) {
        this.host = cameraPickerScene;
        this.side = itemCategory;
        this.offset = offset;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        CameraPickerScene cameraPickerScene = this.host;
        // An animator that is no longer the scene's current one returns here, so it cannot clear a
        // newer settle animation.
        if (animator != cameraPickerScene.settleAnimator) {
            return;
        }
        cameraPickerScene.settleAnimator = null;
        cameraPickerScene.animatingCategory = ItemCategory.NONE;
        if (!this.cancelled) {
            cameraPickerScene.setScroll(this.side, this.offset);
        }
        cameraPickerScene.cullCategory(this.side);
    }
}
