/*
 * Draws one animated onboarding illustration chosen by page. Page 0 shows tilted camera cards with
 * bobbing camera images, page 1 shows three sample cards and a row of color dots, page 2 shows two
 * square lens samples, and higher pages show a before/after comparison split by a divider.
 * setActive drives a linear ValueAnimator whose value is elapsed seconds. onDraw reads that
 * progress to stagger reveals and motion, and skips motion when system animations are off. Only on
 * page 3 does onTouchEvent let the user drag the divider. All drawing shares one Paint, so each
 * helper sets the color, size, style and shader it relies on.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import app.strings.StringResources;

public final class OnboardingView extends View {
	/**
	 * Animation length in seconds for pages 1 and 2. Page 0 instead runs for a day and page 3 for
	 * 2.4 seconds.
	 */
	private static final float CYCLE_SECONDS = 0.9F;

	public final int page;
	public final DelayedAction tapListener;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Loads the onboarding bitmaps for this view and is released in onDetachedFromWindow.
	 */
	public final BitmapLoader assetSource = new BitmapLoader(this, new ResourceBitmapLoader(getContext()));
	public ValueAnimator animator;
	/**
	 * Elapsed animation time in seconds. It is reset to 0 whenever the active state changes.
	 */
	public float progress;
	/**
	 * Horizontal split of the comparison frame as a fraction of its width. Drags clamp it to the
	 * range .08 to .92.
	 */
	public float dividerFraction = .5F;
	public boolean active;
	/**
	 * Set on detach so that a later setActive never starts a new animator.
	 */
	public boolean detached;
	/**
	 * Set by the first touch on page 3 and never cleared, which ends the automatic divider sweep.
	 */
	public boolean touched;

	public OnboardingView(Activity activity, int page, DelayedAction tapListener) {
		super(activity);
		this.page = page;
		this.tapListener = tapListener;
		setContentDescription(StringResources.get(activity, Messages.ShapeFactory.concat("pro.benefits.", page, ".title")));
	}

	public final void setActive(boolean active) {
		// Ignoring repeated calls keeps a running animation from restarting at zero.
		if (this.active == active) return;
		this.active = active;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		progress = 0F;
		if (active && !detached && !UiHelpers.areAnimationsDisabled(getContext())) {
			// The animator runs from 0 to duration over duration*1000 ms, so its value is elapsed
			// seconds. For example, page 3 counts from 0 to 2.4 over 2400 ms.
			float duration = page == 0 ? 24F * 60F * 60F : page == 3 ? 2.4F : CYCLE_SECONDS;
			animator = ValueAnimator.ofFloat(0F, duration);
			animator.setDuration((long) (duration * 1000F));
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(animation -> {
				progress = (float) animation.getAnimatedValue();
				invalidate();
			});
			animator.start();
		}
		// Redraws even when no animator starts, so the reset progress shows at once.
		invalidate();
	}

	@Override public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth(), height = getHeight();
		if (width <= 0 || height <= 0) return;
		if (page == 0) {
			float cardTop = height * 0.06F;
			drawCameraCard(canvas, "ccd", "CCD Y2", new RectF(width * .04F, cardTop, width * .43F, height * .88F), -13F, 0F);
			drawCameraCard(canvas, "instant", "Ins C", new RectF(width * .58F, cardTop, width * .97F, height * .9F), 12F, .09F);
			drawCameraCard(canvas, "film", "FXN", new RectF(width * .28F, height * .01F, width * .71F, height * .92F), -5F, .17F);
			String[] lensAssets = {"camera_gr", "camera_instant_c", "camera_fx_nature"};
			RectF[] paths = {
				new RectF(width * .01F, height * .57F, width * .25F, height * 1.02F),
				new RectF(width * .74F, height * .55F, width, height * 1.06F),
				new RectF(width * .41F, height * .57F, width * .68F, height * 1.08F)
			};
			float[] rotations = {-10F, 9F, 5F}, delays = {0F, .9F, 2F};
			for (int index = 0; index < paths.length; index++) {
				int layer = canvas.save();
				// 1 - cos(t*π/2.25) repeats every 4.5 s and spans 0 to 2, so each image rises up
				// to 5dp. The delays offset the three images' phases.
				if (active && !UiHelpers.areAnimationsDisabled(getContext())) canvas.translate(0F, (1F - (float) Math.cos((progress + delays[index]) * Math.PI / 2.25D)) * -dp(2.5F));
				drawCameraImage(canvas, lensAssets[index], paths[index], rotations[index]);
				canvas.restoreToCount(layer);
			}
		} else if (page == 1) {
			String[] assets = {"film", "ccd", "mono"};
			String[] labels = {"FILM", "CCD", "MONO"};
			// Three cards with 6dp gaps and 2dp margins use 3*cardWidth+16dp, which equals the
			// full width.
			float cardWidth = (width - dp(16F)) / 3F;
			for (int index = 0; index < assets.length; index++) {
				RectF frame = new RectF(dp(2F) + index * (cardWidth + dp(6F)), dp(7F), index * dp(6F) + ((index + 1) * cardWidth + dp(2F)), height - dp(24F));
				// Each card's reveal starts 0.12 s after the previous one.
				int layer = beginRevealLayer(canvas, frame, index * .12F);
				drawClippedBitmap(canvas, loadTexture(assets[index]), frame, false, 7F);
				paint.setShader(new LinearGradient(0F, frame.bottom - dp(36F), 0F, frame.bottom, 0x00000000, 0x99000000, Shader.TileMode.CLAMP));
				canvas.drawRoundRect(frame, dp(7F), dp(7F), paint);
				// The shared paint keeps its shader until it is cleared; otherwise every later
				// fill would be shaded by the gradient.
				paint.setShader(null);
				drawText(canvas, labels[index], frame.left + dp(10F), frame.bottom - dp(9F), 9F, 0xFFFFFFFF);
				canvas.restoreToCount(layer);
			}
			int[] dots = {0xFF758C7E, 0xFFB7B39C, 0xFFD7C5B3, 0xFF87A4A8, 0xFFB4A2B9, 0xFF555555, 0xFFDFDFDF};
			for (int index = 0; index < dots.length; index++) {
				paint.setColor(dots[index]);
				// index - 3 spans -3 to 3, centering the seven dots on the view at 18dp spacing.
				canvas.drawCircle(width / 2F + (index - 3) * dp(18F), height - dp(5F), dp(5F), paint);
			}
		} else if (page == 2) {
			// Two square cards with a 10dp gap, limited by both width and height and centered both
			// ways.
			float cardSize = Math.min((width - dp(10F)) / 2F, height);
			float left = (width - cardSize * 2F - dp(10F)) / 2F, top = (height - cardSize) / 2F;
			for (int index = 0; index < 2; index++) {
				RectF frame = new RectF(left + index * (cardSize + dp(10F)), top, left + index * (cardSize + dp(10F)) + cardSize, top + cardSize);
				int layer = beginRevealLayer(canvas, frame, index * .14F);
				paint.setColor(0xFF080808);
				canvas.drawRoundRect(frame, dp(9F), dp(9F), paint);
				drawClippedBitmap(canvas, loadTexture(index == 0 ? "star" : "fisheye"), frame, index == 1, 9F);
				String label = StringResources.get(getContext(), index == 0 ? "onboarding.star" : "onboarding.fisheye");
				paint.setTextSize(dp(9F));
				paint.setColor(0x80000000);
				// The pill's width comes from measureText at the 9dp size just set, plus 10dp of
				// padding.
				canvas.drawRoundRect(new RectF(frame.left + dp(10F), frame.top + dp(10F), frame.left + dp(20F) + paint.measureText(label), frame.top + dp(31F)), dp(4F), dp(4F), paint);
				drawText(canvas, label, frame.left + dp(15F), frame.top + dp(24F), 9F, 0xFFFFFFFF);
				String lens = index == 0 ? "lens_star" : "lens_fisheyef";
				drawCameraImage(canvas, lens, new RectF(frame.right - dp(44F), frame.bottom - dp(44F), frame.right - dp(5F), frame.bottom - dp(5F)), 0F);
				canvas.restoreToCount(layer);
			}
		} else {
			// A 213dp-tall band centered vertically and clamped to the view's bounds.
			RectF frame = new RectF(0F, Math.max(0F, (height - dp(213F)) / 2F), width, Math.min(height, (height + dp(213F)) / 2F));
			// Sweeps the divider once until the user drags it.
			if (!touched && active && !UiHelpers.areAnimationsDisabled(getContext())) {
				// phase goes from 0 at 0.2 s to 1 at 2.4 s, so the divider moves .5 → .8 → .5. For
				// example, progress 1.3 gives phase .5 and a fraction of .8.
				float phase = Math.min(1F, Math.max(0F, (progress - .2F) / 2.2F));
				dividerFraction = .5F + .3F * (float) Math.sin(phase * Math.PI);
			}
			// The negative fills the frame, and the film image is drawn over it only to the right
			// of the divider.
			drawClippedBitmap(canvas, loadTexture("negative"), frame, false, 9F);
			int layer = canvas.save();
			canvas.clipRect(frame.left + frame.width() * dividerFraction, frame.top, frame.right, frame.bottom);
			drawClippedBitmap(canvas, loadTexture("film"), frame, false, 9F);
			canvas.restoreToCount(layer);
			float x = frame.left + frame.width() * dividerFraction;
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(x - dp(1F), frame.top, x + dp(1F), frame.bottom, paint);
			paint.setColor(0xB3171717);
			canvas.drawCircle(x, frame.centerY(), dp(15F), paint);
			paint.setColor(0x88FFFFFF);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(1F));
			canvas.drawCircle(x, frame.centerY(), dp(15F), paint);
			paint.setStyle(Paint.Style.FILL);
			drawText(canvas, "‹ ›", x - dp(9F), frame.centerY() + dp(5F), 15F, 0xFFFFFFFF);
			drawLabel(canvas, StringResources.get(getContext(), "onboarding.original"), frame.left + dp(10F), frame.bottom - dp(10F), false);
			drawLabel(canvas, "FXN · FN", frame.right - dp(10F), frame.bottom - dp(10F), true);
		}
	}

	public final void drawCameraCard(Canvas canvas, String material, String serial, RectF frame, float degrees, float delay) {
		// Fades, lifts and scales the card in once progress passes its delay.
		int layer = canvas.save();
		// The card reveals over 0.6 s after its delay, sliding up 12dp and scaling from .95 to 1.
		// It shows fully when system animations are off.
		float reveal = UiHelpers.areAnimationsDisabled(getContext()) ? 1F : Math.min(1F, Math.max(0F, (progress - delay) / .6F));
		canvas.translate(0F, (1F - reveal) * dp(12F));
		canvas.rotate(degrees, frame.centerX(), frame.centerY());
		float scale = .95F + .05F * reveal;
		canvas.scale(scale, scale, frame.centerX(), frame.centerY());
		// The alpha layer extends 25dp past the frame on each side and fades the whole card as one
		// unit.
		int opacityLayer = canvas.saveLayerAlpha(
			new RectF(frame.left - dp(25F), frame.top - dp(25F), frame.right + dp(25F), frame.bottom + dp(25F)),
			Math.round(reveal * 255F));
		paint.setColor(0xFFF3F3EF);
		canvas.drawRoundRect(frame, dp(3F), dp(3F), paint);
		RectF viewport = new RectF(frame.left + dp(4F), frame.top + dp(4F), frame.right - dp(4F), frame.bottom - dp(26F));
		drawClippedBitmap(canvas, loadTexture(material), viewport, false, 0F);
		drawText(canvas, serial, frame.left + dp(7F), frame.bottom - dp(8F), 9F, 0xFF242424);
		if (material.equals("film")) {
			// The right alignment stays on the shared paint until the next drawText sets it back
			// to left.
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(dp(8F));
			canvas.drawText("FN", frame.right - dp(7F), frame.bottom - dp(8F), paint);
		}
		// Restores the opacity layer first, then the transforms saved before it.
		canvas.restoreToCount(opacityLayer);
		canvas.restoreToCount(layer);
	}

	public final void drawCameraImage(Canvas canvas, String lens, RectF frame, float degrees) {
		int layer = canvas.save();
		canvas.rotate(degrees, frame.centerX(), frame.centerY());
		// Names starting with "lens" come from the lens folder; all others come from the camera
		// folder.
		String folder = lens.startsWith("lens") ? "Lenses/Types" : "Cameras";
		Bitmap bitmap = assetSource.loadBitmap("UIAssets/" + folder + "/" + lens + ".png");
		drawClippedBitmap(canvas, bitmap, frame, true, 0F);
		canvas.restoreToCount(layer);
	}

	public final void drawClippedBitmap(Canvas canvas, Bitmap bitmap, RectF frame, boolean contain, float corner) {
		int layer = canvas.save();
		// corner is in dp; a value of 0 clips to the plain rectangle.
		if (corner > 0F) {
			Path clip = new Path();
			clip.addRoundRect(frame, dp(corner), dp(corner), Path.Direction.CW);
			canvas.clipPath(clip);
		} else {
			canvas.clipRect(frame);
		}
		UiHelpers.drawBitmapFit(canvas, bitmap, frame, paint, contain);
		canvas.restoreToCount(layer);
	}

	/**
	 * Returns the save count from before the translate and the alpha layer, so one restoreToCount
	 * by the caller undoes both. The reveal works like drawCameraCard's but lasts 0.65 s and
	 * slides 16dp.
	 */
	public final int beginRevealLayer(Canvas canvas, RectF frame, float delay) {
		int layer = canvas.save();
		float reveal = UiHelpers.areAnimationsDisabled(getContext()) ? 1F : Math.min(1F, Math.max(0F, (progress - delay) / .65F));
		canvas.translate(0F, (1F - reveal) * dp(16F));
		canvas.saveLayerAlpha(frame, Math.round(reveal * 255F));
		return layer;
	}

	public final float dp(float value) {
		return UiHelpers.dpToPx(getContext(), value);
	}

	public final Bitmap loadTexture(String name) {
		return assetSource.loadBitmap("Textures/Samples/Onboarding/mm_onboarding_" + name + ".jpg");
	}

	public final void drawText(Canvas canvas, String text, float x, float baseline, float size, int color) {
		paint.setColor(color);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(dp(size));
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, baseline, paint);
	}

	public final void drawLabel(Canvas canvas, String text, float x, float baseline, boolean alignRight) {
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(dp(9F));
		// The pill is the text width plus 14dp wide and 23dp tall, ending at the baseline. With
		// alignRight set, x is the pill's right edge.
		float width = paint.measureText(text) + dp(14F);
		float left = alignRight ? x - width : x;
		paint.setColor(0x80000000);
		canvas.drawRoundRect(new RectF(left, baseline - dp(23F), left + width, baseline), dp(4F), dp(4F), paint);
		drawText(canvas, text, left + dp(7F), baseline - dp(7F), 9F, 0xFFFFFFFF);
	}

	@Override public final boolean onTouchEvent(MotionEvent event) {
		// Other pages leave touches unconsumed.
		if (page != 3) return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tapListener.run();
			// Stops ancestors from taking over the gesture while the divider is dragged. It is
			// released on up or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			touched = true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// The divider follows the finger, clamped to .08 to .92. Math.max(1, width) avoids
			// dividing by a zero width.
			dividerFraction = Math.max(.08F, Math.min(.92F, event.getX() / Math.max(1, getWidth())));
			invalidate();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			getParent().requestDisallowInterceptTouchEvent(false);
			// Only a completed touch counts as a click. Returning true below keeps the move and up
			// events coming.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) super.performClick();
		}
		return true;
	}

	@Override public final boolean performClick() {
		super.performClick();
		return true;
	}

	@Override public final void onDetachedFromWindow() {
		// Marking the view detached before cancelling stops setActive from starting a new
		// animation, and the bitmap loader is released.
		detached = true;
		if (animator != null) animator.cancel();
		assetSource.release();
		super.onDetachedFromWindow();
	}
}
