/*
 * Shows rows of scrolling dots on a tilted band. The constructor renders one gradient-filled
 * circle on a background thread, then on the UI thread fills bitmaps with that dot 13 times per
 * row; until then onDraw draws no dots. updateAnimation starts, pauses or resumes a single endless
 * animator that feeds phase, and runs on attach and on visibility changes. Detach cancels the
 * animator and sets detached, which the background build checks so that a late dot is recycled
 * instead of kept.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LoadingDotsView extends View {
    public ValueAnimator animator;
    public float phase;
    public boolean stopped;
    public volatile boolean detached;
    /**
     * Every entry is the same dot bitmap; onDraw checks each index against the size, so an empty
     * list draws nothing.
     */
    public final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int rows;
    public final int dotSize;

    public LoadingDotsView(Activity activity, int rows, int dotSize) {
        super(activity);
        this.rows = rows;
        this.dotSize = dotSize;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A separate single-thread executor runs only this task; shutting it down right after
        // execute lets the task finish and then ends the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            Bitmap gradient = UiHelpers.legacyGradientBitmap();
            gradient.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            Bitmap dot = UiHelpers.newBitmap(dotSize, dotSize, activity);
            Canvas canvas = new Canvas(dot);
            BitmapShader shader = new BitmapShader(gradient, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setShader(shader);
            // The circle is drawn in a 25-unit square (centre and radius 12.5) and scaled to
            // dotSize pixels, e.g. dotSize 50 gives a scale of 2.
            float svgScale = dotSize / 25f;
            Matrix matrix = new Matrix();
            matrix.setScale(svgScale, svgScale);
            canvas.setMatrix(matrix);
            canvas.drawCircle(12.5f, 12.5f, 12.5f, dotPaint);
            gradient.recycle();
            // Checked here off the UI thread and again inside the posted task, because the view
            // can detach between the two.
            if (detached || activity.isFinishing() || activity.isDestroyed()) {
                dot.recycle();
                return;
            }
            activity.runOnUiThread(() -> {
                if (detached) {
                    dot.recycle();
                    return;
                }
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < 13; col++) {
                        bitmaps.add(dot);
                    }
                }
                invalidate();
            });
        });
        service.shutdown();
    }

    public final void updateAnimation() {
        // Pausing rather than cancelling keeps phase, so the scroll resumes where it stopped.
        if (stopped || !isAttachedToWindow() || getWindowVisibility() != View.VISIBLE
                || UiHelpers.areAnimationsDisabled(getContext())) {
            if (animator != null) {
                animator.pause();
            }
            return;
        }
        if (animator == null) {
            // phase goes from 0 to 86400 over 86,400,000 ms, so it grows by one per second and the
            // row periods below are in seconds.
            animator = ValueAnimator.ofFloat(0f, 86400f);
            animator.setDuration(86_400_000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
            return;
        }
        if (animator.isPaused()) {
            animator.resume();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        updateAnimation();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Set before cancelling so that a build still running drops its bitmap; nulling animator
        // makes the next attach create a new one starting from phase 0.
        detached = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saved = canvas.save();
        canvas.rotate(-13f, getWidth() / 2f, getHeight() / 2f);
        float size = UiHelpers.dpToPx(getContext(), dotSize);
        float distance = size + UiHelpers.dpToPx(getContext(), 18);
        // travel is the width of one set of 13 dots; drawing 26 columns (two copies) while offset
        // moves across exactly travel makes the scroll wrap without a gap.
        float travel = distance * 13f;
        for (int row = 0; row < rows; row++) {
            // One period per row in phase units, so rows above four would index past this array.
            float[] periods = {78f, 88f, 82f, 94f};
            float period = periods[row];
            float progress = (phase % period) / period;
            // Even rows move left from 0 to -travel and odd rows move right from -travel to 0;
            // with travel 100 and progress 0.25 the offsets are -25 and -75.
            float offset = row % 2 == 0 ? -travel * progress : travel * (progress - 1f);
            float alpha;
            if (UiHelpers.areAnimationsDisabled(getContext())) {
                alpha = 1f;
            } else {
                // Rows fade in one after another: row 2 starts at phase 0.2 and is fully opaque at
                // phase 1.05.
                alpha = (phase - row * 0.1f) / 0.85f;
                alpha = Math.min(1f, Math.max(0f, alpha));
            }
            paint.setAlpha(Math.round(alpha * 255));
            for (int col = 0; col < 26; col++) {
                int index = row * 13 + (col % 13);
                if (index < bitmaps.size()) {
                    float spacing = UiHelpers.dpToPx(getContext(), 11);
                    float x = col * distance + offset;
                    float rowHeight = size + spacing;
                    float y = (getHeight() - rows * rowHeight) / 2f + row * rowHeight;
                    RectF dest = new RectF(x, y, x + size, y + size);
                    canvas.drawBitmap(bitmaps.get(index), null, dest, paint);
                }
            }
        }
        paint.setAlpha(255);
        canvas.restoreToCount(saved);
    }
}
