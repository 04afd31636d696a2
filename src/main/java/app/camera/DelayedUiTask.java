/*
 * Drives one of four self-repeating UI loops on its target, picked by kind: 0 polls feedback
 * replies, 1 auto-scrolls a library grid during a drag selection, 2 refreshes an exposure overlay,
 * and any other kind updates video playback progress. Each run reposts this same instance, so a
 * loop lasts until its condition fails. The target is cast to the class its kind expects, so a
 * mismatched pair throws ClassCastException.
 */
package app.camera;

import android.graphics.RectF;
import android.view.KeyEvent;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.VideoPlaybackActivity;

import java.util.List;

public final class DelayedUiTask implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;

    public DelayedUiTask(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        KeyEvent.Callback target = this.target;
        switch (this.kind) {
            case 0: {
                // periodically reload replies while the detail page is shown
                FeedbackActivity activity = (FeedbackActivity) target;
                // Once the activity is paused or leaves the detail page the loop ends, and it must
                // be posted again to resume.
                if (activity.resumed && activity.page.equals("detail")) {
                    activity.loadReplies(true, false);
                    FeedbackClient.mainHandler.postDelayed(this, 15000L);
                }
                return;
            }
            case 1: {
                // auto-scroll while dragging near the top or bottom edge
                LibraryView controller = (LibraryView) target;
                // Scrolling continues only while horizontalDrag is set, no pinch is active and the
                // selection dragger holds an anchor index.
                if (controller.horizontalDrag && !controller.pinching && controller.selectionDragger.anchorIndex >= 0) {
                    float touchY = controller.dragStartY;
                    RectF bounds = controller.gridBounds;
                    float delta = CameraMediaUtils.computeOverscrollOffset(touchY, bounds.top, bounds.bottom,
                            controller.getResources().getDisplayMetrics().density);
                    if (delta != 0.0F) {
                        PagedScroller scrollState = controller.scrollState;
                        // The loop continues only while delta is nonzero and setScroll returns
                        // true.
                        if (scrollState.setScroll(scrollState.offset + delta)) {
                            // The content moved under a still finger, so the item under the last
                            // touch point is looked up again and the selection extended to it; an
                            // out-of-range index skips that step.
                            int index = controller.indexAt(controller.dragStartX, controller.dragStartY);
                            List items = controller.visibleItems();
                            if (index >= 0 && index < items.size()) {
                                controller.applySelectionChanges(controller.selectionDragger.updatePointer(items, index));
                            }
                            controller.layoutItems();
                            controller.invalidate();
                            // Runs again on the next animation frame.
                            controller.postOnAnimation(this);
                        }
                    }
                }
                return;
            }
            case 2: {
                ExposureOverlay overlay = (ExposureOverlay) target;
                overlay.refreshValues(false);
                overlay.refresh();
                // This case reposts every 100 ms with no stop condition of its own.
                overlay.postDelayed(this, 100L);
                return;
            }
            default: {
                VideoPlaybackActivity activity = (VideoPlaybackActivity) target;
                activity.updateProgress();
                // Progress is still updated once after destroy; only the repost is skipped.
                if (!activity.destroyed) {
                    activity.rootLayout.postDelayed(this, 250L);
                }
                return;
            }
        }
    }
}
