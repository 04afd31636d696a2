package app.camera;

import android.animation.ValueAnimator;

public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public final CameraOverlayView owner;
	public final int targetIndex;

	public AlphaUpdateListener(CameraOverlayView owner, int targetIndex) {
		this.owner = owner;
		this.targetIndex = targetIndex;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		// owner.transitionGeneration is read here as the id of the latest animation. Frames from an
		// animator with another index are dropped, so a superseded fade cannot overwrite alpha or
		// blur.
		int currentAnimationId = owner.transitionGeneration;
		int expectedAnimationId = targetIndex;
		if (expectedAnimationId != currentAnimationId)
			return;
		float alpha = ((Float) animation.getAnimatedValue()).floatValue();
		owner.captureIndicator.setAlpha(alpha);
		owner.applyBlur(alpha);
	}
}
