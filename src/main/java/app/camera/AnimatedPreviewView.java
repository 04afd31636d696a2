/*
 * Shows a per-style sample image with animated transitions and overlays, and optionally a
 * draggable before/after split against another style. setStyle records the outgoing bitmap and
 * restarts the effect animator, and onDraw then cross-fades from that bitmap to the new one. Three
 * animators drive redraws: a fade for style changes, a pulse used only in compare mode, and an
 * effect animator whose value plays the role of elapsed seconds for the per-style effects. onDraw
 * draws one of three modes in priority order: compare split, portrait composition, then the normal
 * single image with style overlays. Window visibility pauses and resumes all animators through
 * setPaused.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.mm.camera.MMOnboardingActivity;

public final class AnimatedPreviewView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final BitmapLoader imageLoader = new BitmapLoader(this, new ResourceBitmapLoader(getContext()));
    public java.lang.String currentStyle = "film";
    /**
     * Updated only when setStyle manages to load the outgoing style's bitmap, so it holds the last
     * image that was actually available to fade from.
     */
    public java.lang.String previousStyle = "film";
    public android.graphics.Bitmap previousBitmap;
    /**
     * Holds the bitmap onDraw last treated as new, so the fade starts once per image rather than
     * on every frame; setStyle clears it to force a fresh fade.
     */
    public android.graphics.Bitmap lastBitmap;
    /**
     * A non-null value switches onDraw and onTouchEvent into split-compare mode; setStyle clears
     * it.
     */
    public java.lang.String compareStyle;
    public boolean overlayEnabled;
    public boolean paused;
    /**
     * Fraction of the width where the current image begins in compare mode; touch input keeps it
     * within 0.05 to 0.95.
     */
    public float splitPosition = 0.5f;
    public android.animation.ValueAnimator pulseAnimator;
    public android.animation.ValueAnimator fadeAnimator;
    public android.animation.ValueAnimator effectAnimator;
    /**
     * Opacity fraction (0 to 1) for the incoming image, scaled by 255 when applied to the shared
     * paint.
     */
    public float fadeAlpha = 1f;
    public boolean dragging;
    /**
     * Compared in onDraw against the same second values the effect animator runs for (0.75 for
     * fisheye, 1.1 for half, 0.42 for card_ styles); startEffectAnimation resets it to 0.
     */
    public float progress;
    public boolean portraitActive;

    public AnimatedPreviewView(MMOnboardingActivity context) {
        super(context);
        setBackgroundColor(Color.rgb(16, 16, 16));
        setClipToOutline(true);
        setBackground(UiHelpers.createRoundedBackground(context, 0xff101010, 12, 0));
    }

    /**
     * For example, "film" becomes "Textures/Samples/Onboarding/mm_onboarding_film.jpg".
     */
    public static java.lang.String texturePath(String choiceId) {
        return "Textures/Samples/Onboarding/mm_onboarding_" + choiceId + ".jpg";
    }

    /**
     * Pausing keeps the animators so they can continue from the same point later; the fade
     * animator is resumed but never restarted here.
     */
    public final void setPaused(boolean value) {
        paused = value;
        if (value) {
            if (pulseAnimator != null) pulseAnimator.pause();
            if (fadeAnimator != null) fadeAnimator.pause();
            if (effectAnimator != null) effectAnimator.pause();
        } else {
            if (pulseAnimator != null && pulseAnimator.isPaused()) pulseAnimator.resume();
            else startPulseAnimation();
            if (fadeAnimator != null && fadeAnimator.isPaused()) fadeAnimator.resume();
            // An existing effect animator that has already finished is left alone; a new one
            // starts only when none exists.
            if (effectAnimator != null && effectAnimator.isPaused()) effectAnimator.resume();
            else if (effectAnimator == null) startEffectAnimation();
        }
        invalidate();
    }

    public final void setStyle(String choiceId) {
        // Captures the outgoing style's image before currentStyle changes, so onDraw can draw it
        // underneath while the new one fades in.
        java.lang.String oldResource = texturePath(currentStyle);
        android.graphics.Bitmap old = imageLoader.loadBitmap(oldResource);
        if (old != null) {
            previousBitmap = old;
            previousStyle = currentStyle;
        }
        currentStyle = choiceId;
        compareStyle = null;
        portraitActive = false;
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        if (fadeAnimator != null) { fadeAnimator.cancel(); fadeAnimator = null; }
        // With lastBitmap cleared, the next onDraw sees the current bitmap as new and can start
        // the cross-fade.
        lastBitmap = null;
        // Full opacity is the fallback when onDraw starts no fade: no previous bitmap, paused, or
        // animations disabled.
        fadeAlpha = 1f;
        invalidate();
        startEffectAnimation();
    }

    public final void startEffectAnimation() {
        if (effectAnimator != null) effectAnimator.cancel();
        effectAnimator = null;
        // progress is zeroed before the early returns, so styles with no animator draw at their
        // starting state.
        progress = 0f;

        if (paused || !overlayEnabled || compareStyle != null || UiHelpers.areAnimationsDisabled(getContext())) {
            return;
        }

        // These styles loop indefinitely: a 86400-second animation repeated forever keeps the
        // value rising for as long as the view lives.
        boolean forever = currentStyle.equals("double") ||
                currentStyle.equals("film") ||
                currentStyle.equals("ccd") ||
                currentStyle.equals("mono") ||
                currentStyle.equals("video") ||
                currentStyle.equals("star");
        float duration = forever ? 86400f :
                currentStyle.equals("half") ? 1.1f :
                        currentStyle.equals("fisheye") ? 0.75f :
                                currentStyle.startsWith("card_") ? 0.42f :

                                        0f;
        // Any other style gets no animator, and progress stays at 0.
        if (duration == 0f) {
            return;
        }
        // The value runs from 0 to duration over duration×1000 ms with a linear interpolator, so
        // it equals elapsed seconds; for "half" it goes from 0 to 1.1 over 1100 ms.
        effectAnimator = ValueAnimator.ofFloat(0f, duration);
        effectAnimator.setDuration((long) (duration * 1000f));
        effectAnimator.setInterpolator(new LinearInterpolator());
        effectAnimator.setRepeatCount(forever ? android.animation.ValueAnimator.INFINITE : 0);
        effectAnimator.addUpdateListener(new AnimatorValueListener(this, 2));
        effectAnimator.start();
    }

    public final void startPulseAnimation() {
        // The pulse runs only in compare mode while visible, not paused, not dragging, and with
        // animations enabled.
        if (paused || getWindowVisibility() != View.VISIBLE || UiHelpers.areAnimationsDisabled(getContext()) || compareStyle == null || dragging) {
            return;
        }
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        // It goes 0.5 → 0.8 → 0.5 once over 2.2 s, since no repeat count is set.
        pulseAnimator = ValueAnimator.ofFloat(0.5f, 0.8f, 0.5f);
        pulseAnimator.setDuration(2200);
        pulseAnimator.addUpdateListener(new AnimatorValueListener(this, 1));
        pulseAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        if (fadeAnimator != null) { fadeAnimator.cancel(); fadeAnimator = null; }
        if (effectAnimator != null) { effectAnimator.cancel(); effectAnimator = null; }
        // All animators are cancelled before the loader is released, so no update can request a
        // redraw after detach.
        imageLoader.release();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        java.lang.String currentResource = texturePath(currentStyle);
        android.graphics.Bitmap current = imageLoader.loadBitmap(currentResource);

        // The compare image fills the view, and the current image is clipped to the right of the
        // split; with a width of 400 and a split of 0.5, the current image starts at x = 200.
        if (compareStyle != null) {
            java.lang.String compareResource = texturePath(compareStyle);
            android.graphics.Bitmap compare = imageLoader.loadBitmap(compareResource);
            UiHelpers.drawBitmapFit(canvas, compare, rect, paint, false);
            int save = canvas.save();
            canvas.clipRect(getWidth() * splitPosition, 0, getWidth(), getHeight());
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, false);
            canvas.restoreToCount(save);

            paint.setColor(Color.WHITE);
            canvas.drawRect(getWidth() * splitPosition - 1, 0, getWidth() * splitPosition + 1, getHeight(), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() * splitPosition, getHeight() / 2f, UiHelpers.dpToPx(getContext(), 17.5f), paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(UiHelpers.dpToPx(getContext(), 18));
            paint.setTextAlign(Paint.Align.CENTER);
            // The text baseline is shifted 6 dp down so the arrow glyphs sit near the circle's
            // vertical center.
            canvas.drawText("\u2039 \u203a", getWidth() * splitPosition, getHeight() / 2f + UiHelpers.dpToPx(getContext(), 6), paint);
            return;
        }

        if (portraitActive) {
            boolean reduceMotion = UiHelpers.areAnimationsDisabled(getContext());
            // The portrait grows from 0 to 1 over progress 0 to 1.05; the current image starts at
            // progress 0.17 and finishes at 1.42. At progress 0.5, portrait is 0.476, giving a
            // scale of 0.64 + 0.171 = 0.811 and a left shift of 0.23×width×0.524.
            float portrait = reduceMotion ? 1f : Math.min(1f, progress / 1.05f);
            float film = reduceMotion ? 1f : Math.min(1f, Math.max(0f, (progress - 0.17f) / 1.25f));
            int portraitSave = canvas.save();
            canvas.translate(-getWidth() * 0.23f * (1f - portrait), 0);
            float portraitScale = 0.64f + portrait * 0.36f;
            canvas.scale(portraitScale, portraitScale, getWidth() / 2f, getHeight() / 2f);
            java.lang.String portraitResource = texturePath("portrait");
            android.graphics.Bitmap portraitBitmap = imageLoader.loadBitmap(portraitResource);
            UiHelpers.drawBitmapFit(canvas, portraitBitmap, rect, paint, false);
            canvas.restoreToCount(portraitSave);

            int filmSave = canvas.save();
            canvas.translate((1f - film) * (getWidth() * 0.31f), 0);
            float filmScale = 0.6f + film * 0.4f;
            canvas.scale(filmScale, filmScale, getWidth() / 2f, getHeight() / 2f);
            // Stays 0 until progress reaches 1.5, then follows a half cosine up to 1 at progress
            // 8.5, so the current image's alpha rises from 0.7 to 0.86 of film.
            float filmTransition = 0.5f - 0.5f * (float) Math.cos(Math.max(0, progress - 1.5f) * Math.PI / 7);
            float filmAlpha = reduceMotion ? 1f : (0.7f + filmTransition * 0.16f) * film;
            paint.setAlpha(Math.round(filmAlpha * 255));
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, false);
            paint.setAlpha(255);
            canvas.restoreToCount(filmSave);
            return;
        }

        // A fade starts only when a previous image exists to fade from and motion is allowed;
        // otherwise the current image simply appears at the existing fadeAlpha.
        if (current != null && lastBitmap != current) {
            lastBitmap = current;
            if (previousBitmap != null && !paused && !UiHelpers.areAnimationsDisabled(getContext())) {
                if (fadeAnimator != null) { fadeAnimator.cancel(); fadeAnimator = null; }
                fadeAlpha = 0f;
                fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
                fadeAnimator.setDuration(480);
                fadeAnimator.addUpdateListener(new AnimatorValueListener(this, 0));
                fadeAnimator.start();
            }
        }

        // The previous image is drawn fully opaque first, and everything drawn before the alpha
        // reset is layered over it at fadeAlpha.
        UiHelpers.drawBitmapFit(canvas, previousBitmap, rect, paint, "fisheye".equals(previousStyle));
        paint.setAlpha(Math.round(fadeAlpha * 255));
        int save = canvas.save();
        // This reduceMotion also counts overlays being off, unlike the one in the portrait branch.
        boolean reduceMotion = !overlayEnabled || UiHelpers.areAnimationsDisabled(getContext());
        if ("fisheye".equals(currentStyle) && !reduceMotion) {
            float reveal = Math.min(1f, progress / 0.75f);
            Path lensPath = new Path();
            // Half the diagonal is the radius that covers every corner; in a 400×300 view the
            // diagonal is 500, so at progress 0.375 the radius is 125.
            lensPath.addCircle(
                    getWidth() / 2f,
                    getHeight() / 2f,
                    (float) Math.hypot(getWidth(), getHeight()) * 0.5f * reveal,
                    Path.Direction.CW);
            canvas.clipPath(lensPath);
        } else if (("film".equals(currentStyle) || "ccd".equals(currentStyle) || "mono".equals(currentStyle) || "video".equals(currentStyle)) && !reduceMotion) {
            // The breathing value goes from 0 to 1 over progress 0 to 10 and back by 20, so the
            // zoom swings between 1.025 and 1.08.
            float breathing = 0.5f - 0.5f * (float) Math.cos(progress * Math.PI / 10);
            float scale = 1.025f + 0.055f * breathing;
            canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        }
        // The left half is revealed top-down over 0.85 s, and the right half starts 0.25 s later
        // so it also ends at 1.1; after that, the final else draws the whole image.
        if ("half".equals(currentStyle) && !reduceMotion && progress < 1.1f) {
            int leftSave = canvas.save();
            float leftReveal = Math.min(1f, progress / 0.85f);
            canvas.clipRect(0, 0, getWidth() / 2f, getHeight() * leftReveal);
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, false);
            canvas.restoreToCount(leftSave);

            int rightSave = canvas.save();
            float rightReveal = Math.min(1f, Math.max(0f, (progress - 0.25f) / 0.85f));
            canvas.clipRect(getWidth() / 2f, 0, getWidth(), getHeight() * rightReveal);
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, false);
            canvas.restoreToCount(rightSave);
        } else if ("fisheye".equals(currentStyle)) {
            // A dark fill at the fade opacity is laid down before the current image is drawn.
            canvas.drawColor(Color.argb(Math.round(fadeAlpha * 255), 8, 8, 8));
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, true);
        } else {
            UiHelpers.drawBitmapFit(canvas, current, rect, paint, false);
        }
        // The paint is shared by every draw call, so alpha is reset here and after each overlay.
        paint.setAlpha(255);
        canvas.restoreToCount(save);

        if (currentStyle.startsWith("card_") && !reduceMotion && progress < 0.42f) {
            // The white flash follows a half sine over 0.42 s, peaking at alpha 56 at progress
            // 0.21.
            canvas.drawColor(Color.argb(Math.round(56.1f * (float) Math.sin(progress * Math.PI / 0.42f)), 255, 255, 255));
        }

        if (overlayEnabled && "star".equals(currentStyle)) {
            float[][] stars = new float[][]{{0.55f, 0.49f}, {0.76f, 0.73f}, {0.79f, 0.12f}};
            // Star positions are fractions of an 800×600 reference frame scaled by the larger
            // ratio. In a 400×400 view the ratio is 0.667, so x = 0.55 maps to 200 +
            // 0.05×800×0.667 ≈ 226.7.
            float ratio = Math.max(getWidth() / 800f, getHeight() / 600f);
            float scale = getResources().getDisplayMetrics().density;
            for (int index = 0; index < stars.length; index++) {
                // Each star pulses with a period of 7.2, offset by 1.2 per index, which gives arm
                // lengths of 9 to 13 dp and alpha values of 80 to 150.
                float pulse = reduceMotion ? 1f : 0.5f - 0.5f * (float) Math.cos((progress + index * 1.2f) * Math.PI / 3.6);
                float size = scale * (9f + 4f * pulse);
                float x = getWidth() / 2f + (stars[index][0] - 0.5f) * 800f * ratio;
                float y = getHeight() / 2f + (stars[index][1] - 0.5f) * 600f * ratio;
                paint.setColor(Color.WHITE);
                paint.setAlpha(Math.round(80 + 70f * pulse));
                paint.setStrokeWidth(scale * 0.6f);
                canvas.drawLine(x - size, y, x + size, y, paint);
                canvas.drawLine(x, y - size, x, y + size, paint);
                canvas.drawLine(x - size * 0.5f, y - size * 0.5f, x + size * 0.5f, y + size * 0.5f, paint);
                canvas.drawLine(x - size * 0.5f, y + size * 0.5f, x + size * 0.5f, y - size * 0.5f, paint);
            }
            paint.setAlpha(255);
        }

        if (overlayEnabled && "video".equals(currentStyle)) {
            paint.setColor(0x20000000);
            float scanStart = reduceMotion ? 0f : (float) ((int) (progress * 5f) % 2) * 3f;
            for (float y = scanStart; y < getHeight(); y += 4f) {
                canvas.drawRect(0, y, getWidth(), y + 1f, paint);
            }
            float scale = getResources().getDisplayMetrics().density;
            paint.setColor(Color.RED);
            // The REC dot has a 1.8 s cycle: fully opaque for the first 1.26 s, then dim (90) for
            // the rest.
            paint.setAlpha(reduceMotion || progress % 1.8f < 1.26f ? 255 : 90);
            canvas.drawCircle(getWidth() - 52f * scale, 25f * scale, 3f * scale, paint);
            paint.setAlpha(255);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(11f * scale);
            canvas.drawText("REC", getWidth() - 17f * scale, 29f * scale, paint);
        }

    }

    @Override
    public final boolean performClick() {
        // Returns true whether or not a click listener handled it.
        super.performClick();
        return true;
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        setPaused(visibility != View.VISIBLE);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Outside compare mode the view uses the default touch handling.
        if (compareStyle == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = true;
            if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
            // The parent is asked not to intercept, so horizontal drags are not taken over by a
            // scrolling container.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Math.max(1, width) avoids dividing by zero before layout; x = 10 on a width of 400
            // gives 0.025, which is clamped to 0.05.
            splitPosition = Math.max(0.05f, Math.min(0.95f, event.getX() / Math.max(1, getWidth())));
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The pulse is not restarted when the drag ends; only a cancel skips the click.
            dragging = false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) super.performClick();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
}
