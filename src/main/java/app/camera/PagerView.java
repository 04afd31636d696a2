/*
 * Shows a row of bitmaps one page at a time and lets the user swipe between them, drawing the
 * current page plus the neighbour revealed by the horizontal offset. Touch events move offset, and
 * on release the fling is projected to pick a target page. animateToPage then animates offset
 * toward a full page width, and setCurrentPage commits the index, resets offset and notifies the
 * listener. Steps requested while an animation runs or a finger is down wait in pendingMoves, and
 * consumePendingMove replays them once the view is idle. setInteractive mirrors the busy state
 * into the controller's CameraSampleDialog, which defers its updates during interaction and
 * flushes them afterwards.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.PathInterpolator;

import app.input.AnimatorUpdateDispatcher;

import java.util.ArrayList;
import java.util.Iterator;

public final class PagerView extends View {
    /**
     * Easing curve with control points (0.32, 0.72) and (0, 1), applied to every settle animation
     * that animateToPage starts.
     */
    public static final PathInterpolator INTERPOLATOR = new PathInterpolator(0.32f, 0.72f, 0f, 1f);

    /**
     * One slot per page, holding that page's bitmap, or null until setPageBitmap fills it; the
     * list size is the page count.
     */
    public final ArrayList pages = new ArrayList();
    /**
     * Relative page steps, stored as Integers, requested while an animation runs or a finger is
     * down. A step is kept only if it lands on a valid index when chained from the current target.
     */
    public final ArrayList pendingMoves = new ArrayList();
    public final Paint paint = new Paint(6 /* FILTER_BITMAP_FLAG | DITHER_FLAG */);
    /**
     * Reused by drawPage on every frame, so drawing allocates no rectangles.
     */
    public final RectF destRect = new RectF();

    public SourceHolder controller;
    public SourceHolder secondaryController;
    public Animations.WindowOps listener;
    public VelocityTracker velocityTracker;
    public ValueAnimator animator;

    public int currentIndex;
    /**
     * Index the running animation is heading to. cancelAnimator and setCurrentPage set it back to
     * currentIndex, so it differs from currentIndex only while animating.
     */
    public int targetIndex;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Horizontal shift of the current page in pixels. animateToPage drives it to -width to reach a
     * higher index and to +width for a lower one, and setCurrentPage resets it to 0.
     */
    public float offset;
    public float downX;
    public float startOffset;
    /**
     * True when the current gesture began while an animation was running. Such a gesture does not
     * drag the page; it only queues a step on release.
     */
    public boolean wasAnimating;
    /**
     * When set, setPageCount, setPageBitmap and onDraw's page drawing are all skipped.
     */
    public boolean disabled;
    public boolean interactive;
    /**
     * Ensures the runnable in onDraw is posted once per reset, after the current page first draws.
     */
    public boolean hintPosted;

    public PagerView(Activity activity) {
        super(activity);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.BLACK);
    }

    public final void animateToPage(int next, float velocity) {
        // With no pages there is nothing to animate: offset snaps to 0, and interaction ends
        // unless a finger is still down.
        if (pages.isEmpty()) {
            offset = 0f;
            invalidate();
            if (activePointerId == MotionEvent.INVALID_POINTER_ID) setInteractive(false);
            return;
        }
        int clamped = Math.max(0, Math.min(pages.size() - 1, next));
        float width = Math.max(1, getWidth());
        // The target is reached by sliding a full view width; end is 0 only when staying on the
        // current page, which snaps the page back.
        float end = clamped > currentIndex ? -width : (clamped < currentIndex ? width : 0f);

        setInteractive(true);
        // cancelAnimator resets targetIndex, so the new target must be set after this call.
        cancelAnimator();
        targetIndex = clamped;
        // The view is already at the end position, for example staying put with offset 0, so the
        // index is committed at once without an animator.
        if (offset == end) {
            setCurrentPage(clamped);
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(offset, end);
        this.animator = animator;
        float from = offset;
        // Duration starts at 180 ms and grows by up to 120 ms with the fraction of a page left to
        // travel. It is cut to the time the fling speed would need, then held to 160..300 ms.
        // Example: width 1000 and offset -400 moving to end -1000 gives 180 + 0.6 * 120 = 252 ms.
        // A velocity of 3000 px/s needs 1000 * 600 / 3000 = 200 ms, so 200 ms is used.
        int duration = Math.round(Math.max(160f,
                Math.min(300f, Math.min(180f + 120f * Math.min(1f, Math.abs(end - from) / Math.max(1f, width)),
                        Math.abs(velocity) > 1f
                                ? 1000f * Math.abs(end - from) / Math.abs(velocity) : Float.MAX_VALUE))));
        animator.setDuration(duration);
        animator.setInterpolator(INTERPOLATOR);
        animator.addUpdateListener(new AnimatorUpdateDispatcher(2, this));
        animator.addListener(new AnimationEndListener3(this, animator, clamped));
        animator.start();
    }

    /**
     * Returns the view to its empty state; clearing hintPosted lets the hint runnable post again
     * once a page draws.
     */
    public final void reset() {
        cancelAnimator();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        pendingMoves.clear();
        pages.clear();
        currentIndex = targetIndex = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        wasAnimating = false;
        offset = 0f;
        hintPosted = false;
        setInteractive(false);
        invalidate();
    }

    public final void setCurrentPage(int newIndex) {
        int oldIndex = currentIndex;
        boolean changed = newIndex != oldIndex;
        currentIndex = newIndex;
        targetIndex = newIndex;
        offset = 0f;
        invalidate();
        // The listener is told only when the index actually changes. Kind 6 targets an
        // ItemProgressDialog, and every other kind is cast to RenderHost.
        if (changed) {
            Animations.WindowOps listener = this.listener;
            if (listener != null) {
                int selected = currentIndex;
                switch (listener.kind) {
                    case 6: {
                        ItemProgressDialog screen = (ItemProgressDialog) listener.target;
                        screen.currentIndex = selected;
                        screen.updateCounter(selected);
                        screen.updateViews();
                        break;
                    }
                    default: {
                        RenderHost screen = (RenderHost) listener.target;
                        screen.selectedIndex = selected;
                        screen.pageChanges++;
                        screen.updateContentDescription();
                        screen.loadVisibleImages();
                        screen.refreshState();
                        break;
                    }
                }
            }
        }
        // Interaction ends only when no queued step started a new animation and no finger is down.
        if (!consumePendingMove() && activePointerId == MotionEvent.INVALID_POINTER_ID) setInteractive(false);
    }

    public final boolean consumePendingMove() {
        // Queued steps wait until the view is idle, meaning no animator and no pointer down.
        if (animator != null || activePointerId != MotionEvent.INVALID_POINTER_ID) return false;
        while (!pendingMoves.isEmpty()) {
            // Steps are taken first-in-first-out from currentIndex, and out-of-range ones are
            // skipped. With 3 pages at index 0 and queue [-1, +1], -1 is dropped and +1 animates
            // to page 1.
            int delta = ((Integer) pendingMoves.remove(0)).intValue();
            int nextIndex = currentIndex + delta;
            if (nextIndex < 0 || nextIndex >= pages.size()) continue;
            // Only one step starts per call; the rest stay queued for a later call.
            animateToPage(nextIndex, 0f);
            return true;
        }
        setInteractive(false);
        return false;
    }

    private void cancelAnimator() {
        ValueAnimator animator = this.animator;
        if (animator != null) {
            // The field is cleared before cancel(), so code reached from the animator's cancel and
            // end callbacks sees no running animation. targetIndex falls back because the target
            // was never reached.
            this.animator = null;
            animator.cancel();
            targetIndex = currentIndex;
        }
    }

    public final boolean drawPage(Canvas canvas, int position, float pageOffset) {
        // Returns false for an index out of range or a page whose bitmap is missing or recycled,
        // so onDraw can tell whether the current page really appeared.
        if (position < 0 || position >= pages.size()) return false;
        Bitmap bitmap = (Bitmap) pages.get(position);
        if (bitmap == null || bitmap.isRecycled()) return false;

        // Fit-centre scaling: the smaller of the width and height ratios keeps the whole bitmap
        // visible. A 4000x3000 bitmap in a 1080x1920 view scales by 0.27 to 1080x810 and is placed
        // at top 555.
        float baseScale = Math.min(Math.max(1, getWidth()) / (float) Math.max(1, bitmap.getWidth()),
                Math.max(1, getHeight()) / (float) Math.max(1, bitmap.getHeight()));
        float width = bitmap.getWidth() * baseScale;
        float height = bitmap.getHeight() * baseScale;
        float left = ConstantLookups.interpolateFloat(getWidth(), width, 0.5f, pageOffset);
        float top = (getHeight() - height) * 0.5f;
        destRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, destRect, paint);
        return true;
    }

    public final void queueMove(int delta) {
        // A zero step, or a pager with fewer than two pages, has nowhere to go.
        if (delta == 0 || pages.size() < 2) return;

        // The step is measured from where the running animation and the queued steps will leave
        // the pager, skipping queued steps that fall out of range. With 5 pages, an animation to 3
        // and queue [+1], base becomes 4, so a further +1 is rejected.
        int base = animator != null ? targetIndex : currentIndex;
        Iterator iterator = pendingMoves.iterator();
        while (iterator.hasNext()) {
            int next = base + ((Integer) iterator.next()).intValue();
            if (next >= 0 && next < pages.size()) base = next;
        }

        int nextIndex = base + delta;
        if (nextIndex < 0 || nextIndex >= pages.size()) return;
        pendingMoves.add(Integer.valueOf(delta));
        setInteractive(true);
    }

    public final void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        SourceHolder controller = this.controller;
        if (controller != null) {
            CameraSampleDialog loader = (CameraSampleDialog) controller.source.delegate;
            synchronized (loader.lock) {
                // If the loader state is unchanged, this returns from setInteractive entirely and
                // skips the flush below.
                if (loader.deferUpdates == value) return;
                loader.deferUpdates = value;
                // Pending work waits while the user interacts and resumes shortly after.
                loader.deadline = value ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + 80L;
                // Wakes any thread waiting on the lock so it sees the new deadline.
                loader.lock.notifyAll();
            }
            if (!value) {
                ArrayList items = loader.pendingBytes;
                if (!items.isEmpty() || loader.hasPending) {
                    // The four pending lists are copied and the originals cleared before
                    // publishing, so publishBatch works on a snapshot while the loader collects
                    // anew. The scalar fields are read before resetState is called.
                    ArrayList itemsCopy = new ArrayList(items);
                    ArrayList keys = loader.pendingPaths;
                    ArrayList keysCopy = new ArrayList(keys);
                    ArrayList values = loader.pendingLabels;
                    ArrayList valuesCopy = new ArrayList(values);
                    ArrayList extras = loader.pendingMeta;
                    ArrayList extrasCopy = new ArrayList(extras);
                    items.clear();
                    keys.clear();
                    values.clear();
                    extras.clear();
                    int mode = loader.batchCount;
                    boolean forced = loader.hasPending;
                    long time = loader.lastBatchTime;
                    String label = loader.pendingKey;
                    SampleDiskCache options = loader.pendingReport;
                    long stamp = loader.batchRequestId;
                    loader.resetState();
                    loader.publishBatch(stamp, time, itemsCopy, keysCopy, valuesCopy, extrasCopy, mode, forced, label,
                            options);
                }
            }
        }
    }

    public final void setPageCount(int count) {
        if (disabled) return;
        // Negative counts become 0. New slots are null placeholders, and excess slots are dropped
        // from the end, so shrinking from 5 pages to 3 with currentIndex 4 moves it to 2.
        int pageCount = Math.max(0, count);
        while (pages.size() < pageCount) pages.add(null);
        while (pages.size() > pageCount) pages.remove(pages.size() - 1);
        int maxIndex = Math.max(0, pageCount - 1);
        currentIndex = Math.max(0, Math.min(maxIndex, currentIndex));
        targetIndex = Math.max(0, Math.min(maxIndex, targetIndex));
        // Queued steps are replayed against the new count with the same chaining rule as
        // queueMove, and only those still in range are kept.
        if (!pendingMoves.isEmpty()) {
            ArrayList retained = new ArrayList(pendingMoves.size());
            int base = animator != null ? targetIndex : currentIndex;
            Iterator iterator = pendingMoves.iterator();
            while (iterator.hasNext()) {
                Integer move = (Integer) iterator.next();
                int next = base + move.intValue();
                if (next < 0 || next >= pages.size()) continue;
                retained.add(move);
                base = next;
            }
            pendingMoves.clear();
            pendingMoves.addAll(retained);
        }
        invalidate();
    }

    public final void setPageBitmap(int index, Bitmap bitmap) {
        // Writes only into slots that setPageCount has already created; null or recycled bitmaps
        // are ignored.
        if (disabled || index < 0 || index >= pages.size() || bitmap == null || bitmap.isRecycled()) return;
        pages.set(index, bitmap);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (disabled || pages.isEmpty()) return;

        int current = Math.max(0, Math.min(pages.size() - 1, currentIndex));
        float width = Math.max(1f, getWidth());
        // The neighbour on the side given by signOf(offset) is drawn first, shifted one view width
        // right if its index is higher and left if lower, so the current page paints over it.
        int next = CameraPhotoUtils.isValidIndexStep(current, pages.size(), CameraPhotoUtils.signOf(offset))
                ? current + CameraPhotoUtils.signOf(offset)
                : -1;
        if (next > current) drawPage(canvas, next, offset + width);
        else if (next >= 0) drawPage(canvas, next, offset - width);
        // The hint runnable is posted after the first frame in which the current page bitmap
        // actually drew.
        if (drawPage(canvas, current, offset) && !hintPosted) {
            hintPosted = true;
            post(new app.sheet.DispatchRunnable(24, this));
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setInteractive(true);
            // Remembers whether this gesture interrupted an animation; if it did, moves are
            // ignored and release only queues a step.
            wasAnimating = animator != null;
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            // Dragging resumes from the current offset rather than 0, so catching a page mid-slide
            // does not make it jump.
            startOffset = offset;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            // Consuming ACTION_DOWN is what makes the view receive the rest of the gesture.
            return true;
        }

        if (velocityTracker != null) velocityTracker.addMovement(event);
        if (action == MotionEvent.ACTION_MOVE) {
            if (wasAnimating) return true;
            int pointerIndex = event.findPointerIndex(activePointerId);
            if (pointerIndex < 0) return true;

            float delta = startOffset + event.getX(pointerIndex) - downX;
            boolean blocked = (currentIndex == 0 && delta > 0f) || (currentIndex == pages.size() - 1 && delta < 0f);
            if (blocked) {
                int count = pages.size();
                float pageWidth = getWidth();
                float maxRelease = Math.round(56 * getResources().getDisplayMetrics().density);
                boolean previous = currentIndex <= 0 && delta > 0f;
                boolean next = currentIndex >= count - 1 && delta < 0f;
                if (count > 0 && (previous || next)) {
                    // Rubber-band resistance when dragging past the first or last page.
                    float distance = 0.55f * Math.abs(delta);
                    float scale = Math.max(1f, pageWidth);
                    // The overscroll eases toward the view width and is capped at 56 dp. With
                    // width 1080 px and density 3 (cap 168 px), a 300 px pull gives 0.55 * 300 =
                    // 165, and 165 * 1080 / 1245 ≈ 143 px. A 600 px pull would give about 253 px
                    // and is capped to 168.
                    delta = previous ? Math.min(Math.max(0f, maxRelease), distance * scale / (scale + distance))
                            : -Math.min(Math.max(0f, maxRelease), distance * Math.max(1f, pageWidth)
                            / (Math.max(1f, pageWidth) + 0.55f * Math.abs(delta)));
                } else {
                    // Reached only when there are no pages, so a drag does nothing.
                    delta = 0f;
                }
            } else {
                float pageWidth = Math.max(1, getWidth());
                // Inside the page range, the drag is limited to one full page either way.
                delta = Math.max(-pageWidth, Math.min(pageWidth, delta));
            }
            offset = delta;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            float pointVelocity = 0f;
            if (velocityTracker != null && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                // Velocity is in pixels per second, matching the 1000 units passed in.
                velocityTracker.computeCurrentVelocity(1000);
                pointVelocity = velocityTracker.getXVelocity(activePointerId);
            }

            int target;
            if (wasAnimating) {
                int pointerIndex = event.findPointerIndex(activePointerId);
                float delta = (pointerIndex >= 0 ? event.getX(pointerIndex) : event.getX()) - downX;
                float pageWidth = getWidth();
                float maxDistance = Math.round(72 * getResources().getDisplayMetrics().density);
                // Projects the finger's travel 0.2 s ahead along the fling. A step is queued only
                // if that reaches the threshold of 18% of the width or 72 dp, whichever is
                // smaller; a 0 step is ignored by queueMove.
                float projectedDelta = delta + Math.max(0f, Math.min(0.35f, 0.2f)) * pointVelocity;
                float threshold = Math.min(Math.max(1f, pageWidth) * 0.18f, maxDistance);
                int precedence = Math.abs(projectedDelta) >= threshold ? CameraPhotoUtils.signOf(projectedDelta) : 0;
                // The pointer must be cleared before consumePendingMove, which refuses to run
                // while a finger is marked down.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                wasAnimating = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                queueMove(precedence);
                consumePendingMove();
                return true;
            } else {
                int sourceIndex = currentIndex;
                int count = pages.size();
                float width = offset;
                float pageWidth = getWidth();
                float maxDistance = Math.round(72 * getResources().getDisplayMetrics().density);
                float projectedWidth = width + Math.max(0f, Math.min(0.35f, 0.2f)) * pointVelocity;
                int offsetDirection = CameraPhotoUtils.signOf(projectedWidth);
                // A valid step whose projected shift reaches the threshold moves one page by
                // signOf(projectedWidth); otherwise the pager settles on the clamped current
                // index. With width 1080 px and density 3, the threshold is min(194.4, 216) =
                // 194.4 px. So offset -100 with velocity -800 px/s projects to -260 and changes
                // page if that step is valid.
                target = CameraPhotoUtils.isValidIndexStep(
                        sourceIndex, count, CameraPhotoUtils.signOf(projectedWidth))
                        ? (Math.abs(projectedWidth) < Math.min(Math.max(1f, pageWidth) * 0.18f, maxDistance)
                        && Math.abs(0.0f) < Float.MAX_VALUE
                        ? Math.max(0, Math.min(Math.max(0, count - 1), sourceIndex))
                        : sourceIndex + offsetDirection)
                        : Math.max(0, Math.min(Math.max(0, count - 1), sourceIndex));
            }

            // Clearing the pointer before animating lets setCurrentPage end interaction once the
            // page settles.
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            wasAnimating = false;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            animateToPage(target, pointVelocity);
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            boolean wasDragging = wasAnimating;
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            wasAnimating = false;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            // A cancelled ordinary drag snaps back to the current page. A gesture that interrupted
            // an animation instead resumes queued steps, but only if no animation is still
            // running.
            if (!wasDragging) animateToPage(currentIndex, 0f);
            else if (animator == null) consumePendingMove();
        }
        return true;
    }
}
